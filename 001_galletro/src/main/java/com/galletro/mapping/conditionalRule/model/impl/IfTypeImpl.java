/*
 * Concrete if block: its condition, mapping rules and nested conditional rule sets are all kept by
 * ConditionalClauseImpl; it adds only the IfType marker.
 */
package com.galletro.mapping.conditionalRule.model.impl;

import com.galletro.el.mapping.model.MappingRule;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet;

import java.util.List;

/**
 * The default implementation of IfType.
 */
public class IfTypeImpl extends ConditionalClauseImpl implements ConditionalRuleSet.IfType {

	public IfTypeImpl(Object condition, List<MappingRule> mappingRules, List<ConditionalRuleSet> conditionalRuleSets) {
		super(condition, mappingRules, conditionalRuleSets);
	}
}
