/*
 * Concrete else block, without a condition: its mapping rules and nested conditional rule sets are
 * kept by ConditionalBlockImpl; it adds only the ElseType marker.
 */
package com.galletro.mapping.conditionalRule.model.impl;

import com.galletro.el.mapping.model.MappingRule;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet;

import java.util.List;

/**
 * The default implementation of ElseType.
 */
public class ElseTypeImpl extends ConditionalBlockImpl implements ConditionalRuleSet.ElseType {

	public ElseTypeImpl(List<MappingRule> mappingRules, List<ConditionalRuleSet> conditionalRuleSets) {
		super(mappingRules, conditionalRuleSets);
	}
}
