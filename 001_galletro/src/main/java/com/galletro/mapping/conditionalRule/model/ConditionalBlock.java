package com.galletro.mapping.conditionalRule.model;

import com.galletro.el.mapping.model.MappingRule;

import java.util.List;

/**
 * A block of a conditional rule set: its mapping rules and nested conditional rule sets.
 */
public interface ConditionalBlock {

	List<MappingRule> getMappingRules();

	List<ConditionalRuleSet> getConditionalRuleSet();

	/**
	 * Null until setConditionalBlockInfo is called, because the constructors of the
	 * implementations do not take it.
	 */
	ConditionalBlockInfo getConditionalBlockInfo();

	void setConditionalBlockInfo(ConditionalBlockInfo info);
}
