package com.galletro.el.mapping.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects by key for the current thread, such as the running "MAPPING_CONTEXT" and
 * "RULE_CONTEXT" and the per-thread XML caches.
 */
public class ThreadLocalContexts {

	/**
	 * Each thread gets its own map on first access. Objects left in it live as long as the thread
	 * unless they are cleared.
	 */
	private static final ThreadLocal<Map<String, Object>> CONTEXTS = ThreadLocal
			.withInitial(HashMap::new);

	/**
	 * @return the object under the key on this thread, or null
	 */
	public static Object getThreadLocalContext(String key) {
		return CONTEXTS.get().get(key);
	}

	/**
	 * @return the object under the key on this thread as that type, or null
	 */
	public static <T> T getThreadLocalContext(String key, Class<T> type) {
		// Throws ClassCastException when the stored object is not of that type; a null passes as
		// null.
		return type.cast(CONTEXTS.get().get(key));
	}

	public static void setThreadLocalContext(String key, Object context) {
		CONTEXTS.get().put(key, context);
	}

	/**
	 * Removes the key on this thread; a null key removes nothing.
	 */
	public static void clearThreadLocalContext(String key) {
		// HashMap would accept a null key; skipping it lets callers pass an unset key, such as a
		// null threadLocalKeyToClear.
		if (key != null) {
			CONTEXTS.get().remove(key);
		}
	}
}
