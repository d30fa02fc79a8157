package com.galletro.el.mapping.model;

/**
 * What a rule was parsed from, for messages and rule attributes.
 */
public interface RuleInfo {

    /**
     * @return the value of an attribute (or value element) of the rule, or null
     */
    String getAttribute(String name);
}
