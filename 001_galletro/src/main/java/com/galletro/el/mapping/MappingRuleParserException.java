package com.galletro.el.mapping;

/**
 * Thrown when a rule element cannot be turned into a mapping rule.
 */
public class MappingRuleParserException extends MappingException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, such as MAP0542 for a template that does not parse.
	 */
	public MappingRuleParserException(String message) {
		super(message);
	}
}
