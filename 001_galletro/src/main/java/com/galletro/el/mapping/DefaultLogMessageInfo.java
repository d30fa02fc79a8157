/*
 * Holds one rule message as an unchangeable value: its text, its severity and an optional
 * exception, printed with the severity first.
 */
package com.galletro.el.mapping;

/**
 * The default implementation of LogMessageInfo.
 */
public class DefaultLogMessageInfo implements LogMessageInfo {

	private final String message;
	private final Severity severity;
	private final Throwable throwable;

	public DefaultLogMessageInfo(String message, Severity severity) {
		// Passes a null throwable, so getThrowable returns null for messages that have no
		// exception.
		this(message, severity, null);
	}

	public DefaultLogMessageInfo(String message, Severity severity, Throwable throwable) {
		this.message = message;
		this.severity = severity;
		this.throwable = throwable;
	}

	public String getMessage() {
		return message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public String toString() {
		return severity + ": " + message;
	}
}
