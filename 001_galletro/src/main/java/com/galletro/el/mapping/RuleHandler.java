package com.galletro.el.mapping;

import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.RuleModelBuilder;

/**
 * Builds and runs the rules of one rule element name.
 */
public interface RuleHandler {

	MappingRule createModel(Object obj, RuleModelBuilder builder) throws MappingException;

	/**
	 * Builds the rule from its element; nested rule elements are built through the builder.
	 */
	MappingRule createModel(Object obj, MappingContext mappingContext, RuleModelBuilder builder)
			throws MappingException;

	/**
	 * The executor is the one running this rule; DefaultMappingRuleExecutor passes itself, so
	 * nested rules can run through the same one.
	 */
	void executeRule(MappingRule rule, MappingContext context, RuleContext ruleContext,
			MappingRuleExecutor executor) throws MappingException;

	/**
	 * Called once after the handler is created.
	 */
	void init();
}
