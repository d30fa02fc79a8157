package com.galletro.mapping.conditionalRule.model;

/**
 * A block that runs when its condition holds.
 */
public interface ConditionalClause extends ConditionalBlock {

	/**
	 * @return the condition: a parsed expression, or its text
	 */
	Object getCondition();
}
