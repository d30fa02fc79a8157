/*
 * Shared state of the if, elseIf and else blocks: the mapping rules and nested conditional rule
 * sets fixed at construction, and a ConditionalBlockInfo that can be attached later for messages.
 */
package com.galletro.mapping.conditionalRule.model.impl;

import com.galletro.el.mapping.model.MappingRule;
import com.galletro.mapping.conditionalRule.model.ConditionalBlock;
import com.galletro.mapping.conditionalRule.model.ConditionalBlockInfo;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet;

import java.util.List;

/**
 * Base of the conditional blocks.
 */
abstract class ConditionalBlockImpl implements ConditionalBlock {

	private final List<MappingRule> mappingRules;
	private final List<ConditionalRuleSet> conditionalRuleSets;
	/**
	 * Null until setConditionalBlockInfo is called, and replaceable at any time, unlike the two
	 * lists, which are the caller's own instances.
	 */
	private ConditionalBlockInfo info;

	ConditionalBlockImpl(List<MappingRule> mappingRules, List<ConditionalRuleSet> conditionalRuleSets) {
		this.mappingRules = mappingRules;
		this.conditionalRuleSets = conditionalRuleSets;
	}

	public List<MappingRule> getMappingRules() {
		return mappingRules;
	}

	public List<ConditionalRuleSet> getConditionalRuleSet() {
		return conditionalRuleSets;
	}

	public ConditionalBlockInfo getConditionalBlockInfo() {
		return info;
	}

	public void setConditionalBlockInfo(ConditionalBlockInfo info) {
		this.info = info;
	}
}
