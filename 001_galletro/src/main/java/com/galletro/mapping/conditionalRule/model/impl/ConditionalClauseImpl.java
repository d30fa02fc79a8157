/*
 * Adds a stored condition to the shared block state for the if and elseIf blocks; it is kept as
 * given, a parsed expression or its text, since the condition evaluator accepts either form.
 */
package com.galletro.mapping.conditionalRule.model.impl;

import com.galletro.el.mapping.model.MappingRule;
import com.galletro.mapping.conditionalRule.model.ConditionalClause;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet;

import java.util.List;

/**
 * Base of the blocks with a condition.
 */
abstract class ConditionalClauseImpl extends ConditionalBlockImpl implements ConditionalClause {

	private final Object condition;

	ConditionalClauseImpl(Object condition, List<MappingRule> mappingRules,
			List<ConditionalRuleSet> conditionalRuleSets) {
		super(mappingRules, conditionalRuleSets);
		this.condition = condition;
	}

	public Object getCondition() {
		return condition;
	}
}
