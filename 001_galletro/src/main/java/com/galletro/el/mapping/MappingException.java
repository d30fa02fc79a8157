package com.galletro.el.mapping;

/**
 * Thrown when mapping rules cannot be built or run.
 */
public class MappingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception, the base of the action, execution, parser and handler-not-found
	 * exceptions.
	 */
	public MappingException(String message) {
		super(message);
	}

	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
