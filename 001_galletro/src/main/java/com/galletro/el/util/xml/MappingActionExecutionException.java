package com.galletro.el.util.xml;

/**
 * Thrown when an XPath or XSLT transformation of a mapping action fails.
 */
public class MappingActionExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Callers pass the formatted bundle message and the TransformerException it wraps.
	 */
	public MappingActionExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
