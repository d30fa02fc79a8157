/*
 * Holds a rule set's plain mapping rules and its conditional rule sets as given to the
 * constructor, plus properties set afterwards; the lists are kept as passed, not copied.
 */
package com.galletro.mapping.conditionalRule.model.impl;

import com.galletro.el.mapping.model.MappingRule;
import com.galletro.mapping.conditionalRule.model.AdaptersRuleSet;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet;

import java.util.List;
import java.util.Properties;

/**
 * The default implementation of AdaptersRuleSet.
 */
public class AdaptersRuleSetImpl implements AdaptersRuleSet {

	private final List<MappingRule> mappingRules;
	private final List<ConditionalRuleSet> conditionalRuleSets;
	/**
	 * Null until setProperties is called; it is not set by the constructor, so reading properties
	 * before setting them gives null.
	 */
	private Properties properties;

	public AdaptersRuleSetImpl(List<MappingRule> mappingRules, List<ConditionalRuleSet> conditionalRuleSets) {
		this.mappingRules = mappingRules;
		this.conditionalRuleSets = conditionalRuleSets;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public List<MappingRule> getMappingRules() {
		return mappingRules;
	}

	public List<ConditionalRuleSet> getConditionalRuleSet() {
		return conditionalRuleSets;
	}
}
