package com.raldemex.util;

import java.util.Locale;

/**
 * Measures the time since it was created.
 */
public class Stopwatch {
	/**
	 * nanoTime, so changes to the wall clock do not affect the measured time.
	 */
	private final long startNanos = System.nanoTime();

	public long getElapsedMillis() {
		return (System.nanoTime() - startNanos) / 1000000L;
	}

	/** The elapsed time as seconds with two decimals, e.g. "2.35 seconds". */
	public String formatElapsedSeconds() {
		// For example, 2359 ms gives "2.36 seconds". Locale.US always gives a decimal point.
		return String.format(Locale.US, "%.2f seconds", getElapsedMillis() / 1000.0);
	}
}
