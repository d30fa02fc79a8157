package com.galletro.mapping.conditionalRule.model;

import com.galletro.el.mapping.RuleSet;
import com.galletro.el.mapping.model.MappingRule;

import java.util.List;
import java.util.Properties;

/**
 * A rule set of a mapping file: its properties, its mapping rules and its conditional rule sets.
 */
public interface AdaptersRuleSet extends RuleSet {

	/**
	 * May be null; the default implementation holds none until setProperties is called.
	 */
	Properties getProperties();

	void setProperties(Properties properties);

	List<MappingRule> getMappingRules();

	/**
	 * The conditional rule sets, kept apart from the plain mapping rules.
	 */
	List<ConditionalRuleSet> getConditionalRuleSet();
}
