package com.galletro.caf.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named cache that drops its least recently used entry once it holds more than its maximum
 * number of entries. Keys are matched by equals. It locks on itself unless marked as not thread
 * safe.
 */
public class AdaptersLRUCache<K, V> implements Cache<K, V> {

	public static final int DEFAULT_MAX_ENTRIES = 100;

	private final String name;
	private final Map<K, V> entries;
	private boolean threadSafe = true;

	public AdaptersLRUCache(String name) {
		this.name = name;
		// Access order: a get moves the entry to the end, so a get changes the map and needs the
		// lock as much as a put does.
		this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// Checked after each put, so the 101st entry drops the least recently used one.
				return size() > DEFAULT_MAX_ENTRIES;
			}
		};
	}

	public void setThreadSafe(boolean threadSafe) {
		this.threadSafe = threadSafe;
	}

	public V getFromCache(K key) {
		if (threadSafe) {
			synchronized (this) {
				return entries.get(key);
			}
		}
		return entries.get(key);
	}

	public void addToCache(K key, V value) {
		if (threadSafe) {
			synchronized (this) {
				entries.put(key, value);
			}
		} else {
			entries.put(key, value);
		}
	}

	public String toString() {
		return "AdaptersLRUCache " + name;
	}
}
