package com.galletro.el.mapping;

/**
 * Thrown when a mapping action fails on its input.
 */
public class MappingActionException extends MappingException {

	private static final long serialVersionUID = 1L;

	public MappingActionException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public MappingActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
