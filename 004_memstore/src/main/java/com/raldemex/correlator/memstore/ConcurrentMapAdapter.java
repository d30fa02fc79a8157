/*
 * Adapts a ConcurrentMap to the AbstractTable row API. Each call turns the String key, and any
 * RowValue arguments, into the map's own types through a RowKeyValueConverter, forwards to the
 * matching ConcurrentMap operation, and converts the result back. Null results from the map stay
 * null and never reach the converter. Iteration wraps the map's entry iterator and converts each
 * entry as it is returned.
 */
package com.raldemex.correlator.memstore;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Implementation of the MemoryStore distributed store API over any
 * ConcurrentMap compatible object.
 *
 * @param <K>
 * @param <V>
 */
public class ConcurrentMapAdapter<K, V> extends AbstractTable {
	private final ConcurrentMap<K, V> map;
	private final RowKeyValueConverter<K, V> converter;

	public ConcurrentMapAdapter(final ConcurrentMap<K, V> map,
			RowKeyValueConverter<K, V> converter) {
		this.map = map;
		this.converter = converter;
	}

	public ConcurrentMapAdapter(final ConcurrentMap<K, V> map) {
		// The default converter only casts, so the map is expected to hold String keys and
		// RowValue values.
		this(map, new DefaultRowKeyValueConverter<K, V>());
	}

	public RowValue get(final String key) {
		return safeConvertToRowValue(map.get(converter.fromStringKey(key)));
	}

	public void clear() {
		map.clear();
	}

	public RowValue remove(final String key) {
		return safeConvertToRowValue(map.remove(converter.fromStringKey(key)));
	}
	
	/**
	 * Succeeds only if the stored value equals the converted argument under the map's own equality
	 * check.
	 */
	public boolean remove(final String key, RowValue value) {
		return map
				.remove(converter.fromStringKey(key), converter.fromRowValue(value));
	}

	public boolean replace(final String key, RowValue oldValue, RowValue newValue) {
		return map.replace(converter.fromStringKey(key),
				converter.fromRowValue(oldValue), converter.fromRowValue(newValue));
	}

	/**
	 * Guards the converter from the null the map returns when a key is absent.
	 */
	private RowValue safeConvertToRowValue(V value) {
		if (value == null) return null;
		return converter.toRowValue(value);
	}

	public RowValue putIfAbsent(String key, RowValue value) {
		return safeConvertToRowValue(map.putIfAbsent(converter.fromStringKey(key),
				converter.fromRowValue(value)));
	}

	public void put(String key, RowValue value) {
		map.put(converter.fromStringKey(key), converter.fromRowValue(value));
	}
	
	public boolean containsKey(String key) {
		return map.containsKey(converter.fromStringKey(key));	
	}

	public int size() {
		return map.size();
	}

	public Iterator<Map.Entry<String, RowValue>> iterator() {
		return new TypeSafeIterator(map.entrySet().iterator());
	}

	/**
	 * Each entry is returned as a new SimpleEntry, so calling setValue on it does not write back
	 * to the map.
	 */
	private class TypeSafeIterator implements Iterator<Map.Entry<String, RowValue>> {
		private final Iterator<Map.Entry<K, V>> it;

		TypeSafeIterator(Iterator<Map.Entry<K, V>> it) {
			this.it = it;
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public Map.Entry<String, RowValue> next() {
			final Map.Entry<K,V> e= it.next();
			if (e==null) return null;
			return new AbstractMap.SimpleEntry<String, RowValue>(converter.toStringKey(e.getKey()), converter.toRowValue(e.getValue()));
		}

		public void remove() {
			throw new UnsupportedOperationException("This iterator does not currently support mutation");
		}
	}

	public String toString() {
		StringBuilder s = new StringBuilder("ConcurrentMapAdapter{");
		boolean first = true;
		for (Map.Entry<String, RowValue> r : this) {
			// The separator goes before every entry but the first, giving for example
			// {"a":RowValue<...>, "b":RowValue<...>}.
			if (!first) s.append(", ");
			first=false;
			s.append("\"").append(r.getKey()).append("\":").append(r.getValue());
		}
		s.append("}");
		return s.toString();
	}
}
