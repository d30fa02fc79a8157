package com.raldemex.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The logger used by all Raldemex code, over java.util.logging.
 * <p>
 * Loggers are kept for the life of the process, so a threshold set through
 * {@link #setThreshold(String)} also stays in force for libraries that log
 * through java.util.logging under the same name.
 */
public final class Logger {
	/**
	 * Holding each Logger keeps its java.util.logging logger strongly referenced. The LogManager
	 * holds loggers only weakly, so a level set on an unreferenced one could be lost.
	 */
	private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();

	private final java.util.logging.Logger jul;

	private Logger(String name) {
		this.jul = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		// One instance per name, created at most once even when several threads ask at the same
		// time.
		return LOGGERS.computeIfAbsent(name, Logger::new);
	}

	/**
	 * Sets the level of this logger and of every logger below it, by name:
	 * TRACE, DEBUG, INFO, WARN, ERROR, OFF or ALL, in any case.
	 * @throws IllegalArgumentException for any other name
	 */
	public void setThreshold(String levelName) {
		// Locale.US, so case folding does not depend on the default locale.
		String name = levelName.trim().toUpperCase(Locale.US);
		Level level;
		switch (name) {
			case "TRACE": level = Level.FINEST; break;
			case "DEBUG": level = Level.FINE; break;
			case "INFO": level = Level.INFO; break;
			case "WARN": level = Level.WARNING; break;
			case "ERROR": level = Level.SEVERE; break;
			case "OFF": level = Level.OFF; break;
			case "ALL": level = Level.ALL; break;
			default: throw new IllegalArgumentException("Unknown log level: " + levelName);
		}
		jul.setLevel(level);
	}

	public boolean traceEnabled() { return jul.isLoggable(Level.FINEST); }
	public boolean debugEnabled() { return jul.isLoggable(Level.FINE); }
	public boolean warnEnabled() { return jul.isLoggable(Level.WARNING); }
	public boolean errorEnabled() { return jul.isLoggable(Level.SEVERE); }

	public void trace(String message) { log(Level.FINEST, message, null); }
	public void trace(String message, Throwable t) { log(Level.FINEST, message, t); }
	public void debug(String message) { log(Level.FINE, message, null); }
	public void debug(String message, Throwable t) { log(Level.FINE, message, t); }
	public void info(String message) { log(Level.INFO, message, null); }
	public void info(String message, Throwable t) { log(Level.INFO, message, t); }
	public void warn(String message) { log(Level.WARNING, message, null); }
	public void warn(String message, Throwable t) { log(Level.WARNING, message, t); }
	public void error(String message) { log(Level.SEVERE, message, null); }
	public void error(String message, Throwable t) { log(Level.SEVERE, message, t); }

	/**
	 * Logs the message and the exception's text at error level; the stack trace
	 * is added only while debug is enabled.
	 */
	public void errorWithDebugStackTrace(String message, Throwable t) {
		if (debugEnabled()) {
			error(message, t);
		} else {
			// The exception text is appended directly, so the message carries its own separator,
			// e.g. "failed: ".
			error(message + ExceptionUtil.getMessageFromException(t));
		}
	}

	private void log(Level level, String message, Throwable t) {
		// The level check skips building a record that would be dropped. Passing the logger name
		// as the source class stops java.util.logging from inferring the caller, which would be
		// this class.
		if (jul.isLoggable(level)) jul.logp(level, jul.getName(), null, message, t);
	}
}
