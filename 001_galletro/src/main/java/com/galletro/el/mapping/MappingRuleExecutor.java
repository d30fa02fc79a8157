package com.galletro.el.mapping;

import com.galletro.el.mapping.model.MappingRule;

/**
 * Runs a mapping rule through the handler of its name.
 */
public interface MappingRuleExecutor {

	/**
	 * The default implementation passes itself to the handler, which can run further rules through
	 * it.
	 */
	void execute(MappingRule rule, MappingContext mappingContext, RuleContext ruleContext) throws MappingException;
}
