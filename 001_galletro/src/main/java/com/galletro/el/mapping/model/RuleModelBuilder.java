package com.galletro.el.mapping.model;

import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingException;

/**
 * Builds mapping rules from rule definitions.
 */
public interface RuleModelBuilder {

    MappingRule build(Object rule) throws MappingException;

    /**
     * @param mappingContext
     *            the context whose types the rule expressions are parsed with; may be null
     */
    MappingRule build(Object rule, MappingContext mappingContext) throws MappingException;
}
