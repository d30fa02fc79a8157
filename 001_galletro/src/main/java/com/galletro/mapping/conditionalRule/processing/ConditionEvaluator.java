package com.galletro.mapping.conditionalRule.processing;

import com.galletro.el.mapping.MappingContext;

/**
 * Decides whether the condition of a clause holds.
 */
public interface ConditionEvaluator {

	/**
	 * @throws ConditionalRuleException
	 *             if the condition cannot be evaluated to a boolean
	 */
	boolean evaluateCondition(Object condition, MappingContext mappingContext) throws ConditionalRuleException;
}
