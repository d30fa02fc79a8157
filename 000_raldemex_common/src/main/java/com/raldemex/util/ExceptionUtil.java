package com.raldemex.util;

/**
 * Exception helpers.
 */
public final class ExceptionUtil {
	private ExceptionUtil() {}

	/**
	 * A one-line description of t and its causes: the class name where there is no message, and
	 * each cause's message in brackets when it adds something.
	 */
	public static String getMessageFromException(Throwable t) {
		if (t == null) return "";
		StringBuilder sb = new StringBuilder(describe(t));
		// Stops at a cause that is its own cause, which would otherwise loop forever.
		for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
			String d = describe(c);
			// Skips a cause whose text already appears, e.g. when a wrapper's message was built
			// from the cause's message.
			if (sb.indexOf(d) < 0) sb.append(" [").append(d).append("]");
		}
		return sb.toString();
	}

	private static String describe(Throwable t) {
		String m = t.getMessage();
		return StringUtil.isEmptyString(m) ? t.getClass().getName() : m;
	}

	/**
	 * Throws t unchanged if it is unchecked, otherwise wrapped in a RuntimeException. Declared
	 * with a return type so that callers can write <code>throw propagateException(e)</code>.
	 */
	public static RuntimeException propagateException(Throwable t) {
		// Never returns normally; every path throws.
		if (t instanceof RuntimeException) throw (RuntimeException) t;
		if (t instanceof Error) throw (Error) t;
		throw new RuntimeException(t);
	}
}
