package com.galletro.el.mapping.model;

/**
 * A rule that maps its source expression, through its action, to its target expression.
 */
public interface SimpleRule extends MappingRule {

    /**
     * The source is given as expression text, not as a parsed expression.
     */
    void setSource(String expressionString);
}
