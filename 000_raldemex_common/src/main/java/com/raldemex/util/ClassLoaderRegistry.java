package com.raldemex.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of class loaders by name, e.g. the loader of a MemoryStore provider by
 * its store name.
 */
public final class ClassLoaderRegistry {
	/**
	 * A ConcurrentHashMap, so any thread may register or look up a loader; a null name or a null
	 * loader throws NullPointerException.
	 */
	private static final Map<String, ClassLoader> LOADERS = new ConcurrentHashMap<String, ClassLoader>();

	private ClassLoaderRegistry() {}

	/** Registers cl under name, replacing any loader registered before. */
	public static void put(String name, ClassLoader cl) {
		LOADERS.put(name, cl);
	}

	/** The loader registered under name, or null. */
	public static ClassLoader get(String name) {
		return LOADERS.get(name);
	}
}
