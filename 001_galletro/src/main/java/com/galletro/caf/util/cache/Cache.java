package com.galletro.caf.util.cache;

/**
 * A cache of values by key.
 */
public interface Cache<K, V> {

	/**
	 * @return the cached value, or null when the key is not cached
	 */
	V getFromCache(K key);

	/**
	 * A cached null reads back as a miss.
	 */
	void addToCache(K key, V value);
}
