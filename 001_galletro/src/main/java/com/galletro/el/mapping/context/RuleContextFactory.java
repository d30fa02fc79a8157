package com.galletro.el.mapping.context;

import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.RuleContextImpl;
import com.galletro.el.mapping.context.impl.ComplexRuleContextImpl;
import com.galletro.el.mapping.model.ComplexRule;
import com.galletro.el.mapping.model.MappingRule;

/**
 * Creates the context for one run of a rule.
 */
public class RuleContextFactory {

	/**
	 * @return a ComplexRuleContext for a complex rule, else a plain rule context; both can take a
	 *         parent context
	 */
	public static RuleContext getRuleContext(MappingRule rule) {
		// Complex rules need a context that keeps child contexts between runs; every other rule
		// gets a plain one.
		if (rule instanceof ComplexRule) {
			return new ComplexRuleContextImpl();
		}
		return new RuleContextImpl();
	}
}
