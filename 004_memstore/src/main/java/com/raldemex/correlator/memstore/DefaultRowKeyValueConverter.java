package com.raldemex.correlator.memstore;

/**
 * A default implementation of the key/value converter. 
 * Keys are assumed to be strings and values are assumed to be instances of RowValue. 
 * This means that no conversion is performed.
 * 
 * <p>
 * Values: <code>RowValue</code>
 * <p>Keys: <code>String</code>
 * @param <K>
 * @param <V> for this implementation always {@link RowValue}
 */
public class DefaultRowKeyValueConverter<K,V> implements RowKeyValueConverter<K,V> {

	@SuppressWarnings("unchecked")
	public V fromRowValue(RowValue rowValue) {
		// Unchecked casts: nothing is converted, so K must be String and V RowValue or callers get
		// a ClassCastException later.
		return (V) rowValue;
	}

	public RowValue toRowValue(V value) {
		return (RowValue) value;
	}
	
	@SuppressWarnings("unchecked")
	public K fromStringKey(String key) {
		return (K) key;
	}

	public String toStringKey(K key) {
		return (String) key;
	}


}
