package com.galletro.mapping.conditionalRule.model;

import java.util.List;

/**
 * An if, any number of elseIf, and an optional else: the first clause whose condition holds runs,
 * else the else block.
 */
public interface ConditionalRuleSet {

	interface IfType extends ConditionalClause {
	}

	interface ElseIfType extends ConditionalClause {
	}

	interface ElseType extends ConditionalBlock {
	}

	/**
	 * Tried first; the elseIf clauses follow in list order, and the else block runs only if none
	 * holds.
	 */
	IfType getIf();

	List<ElseIfType> getElseIf();

	/**
	 * @return the else block, or null
	 */
	ElseType getElse();
}
