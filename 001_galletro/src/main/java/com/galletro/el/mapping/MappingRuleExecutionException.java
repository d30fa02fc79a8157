package com.galletro.el.mapping;

/**
 * Thrown when a mapping rule cannot be run.
 */
public class MappingRuleExecutionException extends MappingException {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no cause constructor, so only a message is carried.
	 */
	public MappingRuleExecutionException(String message) {
		super(message);
	}
}
