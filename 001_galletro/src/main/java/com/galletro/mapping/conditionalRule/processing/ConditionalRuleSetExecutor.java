package com.galletro.mapping.conditionalRule.processing;

import com.galletro.el.mapping.RuleSet;

/**
 * Runs rule sets with conditional rule sets.
 */
public interface ConditionalRuleSetExecutor {

	/**
	 * @param metaData
	 *            the MappingContext to run with
	 */
	void executeRuleSet(RuleSet ruleSet, Object metaData);
}
