package com.galletro.mapping.conditionalRule.processing;

/**
 * Thrown when a condition of a conditional rule set cannot be evaluated.
 */
public class ConditionalRuleException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message comes formatted from the resource bundle, and the cause is the ELException.
	 */
	public ConditionalRuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
