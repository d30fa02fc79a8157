package com.galletro.el.mapping;

/**
 * A message of a rule run, queued in a RulesLogMessageMap instead of going to the log.
 */
public interface LogMessageInfo {

	/**
	 * Declared most severe first, so ordinal and compareTo rank ERROR lowest.
	 */
	enum Severity {
		ERROR, WARN, INFO
	}

	String getMessage();

	Severity getSeverity();

	/**
	 * @return the exception of the message, or null
	 */
	Throwable getThrowable();
}
