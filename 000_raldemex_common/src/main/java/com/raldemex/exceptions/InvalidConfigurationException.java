package com.raldemex.exceptions;

/**
 * Thrown when a configuration is missing, invalid or cannot be loaded.
 */
public class InvalidConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so that its stack trace is logged together with this exception.
	 */
	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
