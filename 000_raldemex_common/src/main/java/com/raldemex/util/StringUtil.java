package com.raldemex.util;

/**
 * String helpers.
 */
public final class StringUtil {
	private StringUtil() {}

	/** True for null or "". */
	public static boolean isEmptyString(String s) {
		// Only null and "" count as empty; a blank string does not.
		return s == null || s.isEmpty();
	}

	/** Trims s, or gives null for null. */
	public static String safeTrim(String s) {
		return s == null ? null : s.trim();
	}
}
