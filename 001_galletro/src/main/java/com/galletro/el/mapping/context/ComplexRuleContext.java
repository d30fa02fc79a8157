package com.galletro.el.mapping.context;

import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.model.MappingRule;

/**
 * The context of a complex rule, which keeps the contexts of its child rules from one run of the
 * rule to the next.
 */
public interface ComplexRuleContext extends RuleContext, RuleReferenceContext {

	/**
	 * Child contexts are keyed by the rule object, so each child rule keeps one context across
	 * runs of its parent.
	 */
	void setChildContext(MappingRule mappingRule, RuleContext ruleContext);

	/**
	 * @return the context of the child rule, or null if it has none yet
	 */
	RuleContext getChildContext(MappingRule rule);
}
