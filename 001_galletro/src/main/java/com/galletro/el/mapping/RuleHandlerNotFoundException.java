package com.galletro.el.mapping;

/**
 * Thrown when no rule handler can be found for a rule name.
 */
public class RuleHandlerNotFoundException extends MappingException {

	private static final long serialVersionUID = 1L;

	/**
	 * DefaultMappingRuleExecutor throws this with MAP0224 when the resolver returns null.
	 */
	public RuleHandlerNotFoundException(String message) {
		super(message);
	}
}
