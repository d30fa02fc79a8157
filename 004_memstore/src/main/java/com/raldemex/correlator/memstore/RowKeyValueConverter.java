package com.raldemex.correlator.memstore;

/**
 * Defines how row and keys are converted between String and custom forms. 
 * Used by providers to convert between their specific custom data types and 
 * RowValue.
 */
public interface RowKeyValueConverter<K,V> {
	/** Construct one of these from a high-level row interface. 
	 * 
	 * @param rowValue
	 * @return the converted provider-specific value
	 */
	public V fromRowValue(RowValue rowValue);
	/** Turns it back into a row */
	public RowValue toRowValue(V value); 
	/** Turn a string key into the provider's object key
	 * 
	 * @param key
	 * @return the converted provider-specific key
	 */
	public K fromStringKey(String key);
	/** Turn back into a string */
	public String toStringKey(K key); 	
}
