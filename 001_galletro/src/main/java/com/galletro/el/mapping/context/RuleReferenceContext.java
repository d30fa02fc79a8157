package com.galletro.el.mapping.context;

import com.galletro.el.mapping.RuleContext;

/**
 * A rule context that knows the context of the rule it runs inside.
 */
public interface RuleReferenceContext {

	/**
	 * Null makes the rule top-level, since getParentContext then returns null.
	 */
	void setParentContext(RuleContext ruleContext);

	/**
	 * @return the context of the enclosing rule, or null for a top-level rule
	 */
	RuleContext getParentContext();
}
