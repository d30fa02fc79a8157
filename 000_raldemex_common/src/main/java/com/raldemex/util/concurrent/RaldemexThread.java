package com.raldemex.util.concurrent;

import com.raldemex.util.Logger;

/**
 * A named thread whose work is {@link #call()}; an exception thrown from it is logged.
 */
public abstract class RaldemexThread extends Thread {
	private static final Logger LOGGER = Logger.getLogger(RaldemexThread.class);

	private final boolean logExceptions;

	/**
	 * @param name the thread name
	 * @param daemon whether the thread is a daemon thread
	 * @param logExceptions whether an exception from call() is logged; off for threads that may
	 *        run while the JVM shuts down, when logging may already be closed
	 */
	public RaldemexThread(String name, boolean daemon, boolean logExceptions) {
		super(name);
		setDaemon(daemon);
		this.logExceptions = logExceptions;
	}

	/** The work of this thread. */
	public abstract void call() throws Exception;

	/**
	 * Final, so subclasses put their work in call() and every throwable, Errors included, is
	 * caught here. The thread then ends quietly.
	 */
	@Override
	public final void run() {
		try {
			call();
		} catch (Throwable t) {
			if (logExceptions) LOGGER.error("Thread " + getName() + " failed: ", t);
		}
	}

	/** Starts this thread and returns it. */
	public RaldemexThread startThread() {
		start();
		return this;
	}

	/**
	 * Waits for all the threads together for at most timeoutMillis; a thread still running then is
	 * logged as a warning and, if interruptIfStillRunning, cancelled by interrupting it.
	 */
	public static void cancelAndJoin(long timeoutMillis, boolean interruptIfStillRunning, RaldemexThread... threads) {
		// One deadline for all the threads, so the whole call waits about timeoutMillis at most,
		// not that long per thread.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		for (RaldemexThread t : threads) {
			try {
				long left = deadline - System.currentTimeMillis();
				// Once the deadline has passed, later threads are not waited for, but they are
				// still checked below.
				if (left > 0) t.join(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (t.isAlive()) {
				LOGGER.warn("Thread " + t.getName() + " did not finish within " + timeoutMillis + " ms");
				if (interruptIfStillRunning) t.interrupt();
			}
		}
	}
}
