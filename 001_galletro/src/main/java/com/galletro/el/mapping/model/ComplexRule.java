package com.galletro.el.mapping.model;

import java.util.Map;

/**
 * A rule whose source is a template (or an expression) filled by its child rules.
 */
public interface ComplexRule extends MappingRule {

    /**
     * @return the compiled template, or the source text when the rule is not a template
     */
    Object getSource();

    /**
     * @return the child rules by rule id
     */
    Map<String, MappingRule> getRuleMap();
}
