/*
 * Sends a rule to the handler that the shared DefaultRuleHandlerResolver finds for its qualified
 * name. When no handler is found, it fails with a formatted MAP0224 message.
 */
package com.galletro.el.mapping.impl;

import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingException;
import com.galletro.el.mapping.MappingRuleExecutor;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.RuleHandler;
import com.galletro.el.mapping.RuleHandlerNotFoundException;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.util.MappingConstants;

/**
 * Runs each rule through the rule handler registered for its name in rule.handlers.
 */
public class DefaultMappingRuleExecutor implements MappingRuleExecutor {

	public void execute(MappingRule rule, MappingContext mappingContext, RuleContext ruleContext)
			throws MappingException {
		RuleHandler handler = DefaultRuleHandlerResolver.getInstance().resolve(rule.getQName());
		if (handler == null) {
			throw new RuleHandlerNotFoundException(MessageFormatter.formatMessage(null, "MAP0224",
					new Object[] { rule.getQName() }, MappingConstants.MAP_MESSAGES));
		}
		// Passes itself as the executor, so any rule the handler runs through it is found by the
		// same lookup.
		handler.executeRule(rule, mappingContext, ruleContext, this);
	}
}
