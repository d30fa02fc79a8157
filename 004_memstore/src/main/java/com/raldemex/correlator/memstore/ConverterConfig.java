package com.raldemex.correlator.memstore;

import com.raldemex.exceptions.InvalidConfigurationException;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration object; selects default key-value converter.
 */
public class ConverterConfig<K, V> {
	/** Can be overridden separately for each named table */
	private RowKeyValueConverter<K, V> def;

	/**
	 * @see #setDefault(RowKeyValueConverter)
	 */
	public RowKeyValueConverter<K, V> getDefault() {
		return def;
	}

	/**
	 * Can be overridden by a more specific {@link #setByTable(Map)} value.  
	 */
	public void setDefault(RowKeyValueConverter<K, V> def) {
		this.def = def;
	}

	private Map<String, RowKeyValueConverter<K, V>> byTable = new HashMap<String, RowKeyValueConverter<K, V>>();

	/**
	 * @see #setByTable(Map)
	 */
	public Map<String, RowKeyValueConverter<K, V>> getByTable() {
		return byTable;
	}

	/**
	 * Selects converters for each different table.
	 * 
	 * This can be left unspecified, in which case <code>default</code> will be used. <code>default</code> itself is optional if you specify values for all tables you want to use.
	 * @see #setDefault(RowKeyValueConverter)
	 * 
	 * @param map
	 */
	public void setByTable(Map<String, RowKeyValueConverter<K, V>> map) {
		// The given map is kept by reference, not copied.
		this.byTable = map;
	}

	/**
	 * 
	 * @param tableName
	 * @return the configured converter, or throws an exception if <code>default</code> or a per-table value has not been specified for the table name.
	 */
	public RowKeyValueConverter<K, V> getConverter(String tableName) {
		// A per-table converter wins over the default; a table name mapped to null falls back to
		// the default.
		RowKeyValueConverter<K, V> r = byTable.get(tableName);
		if (r != null) return r;
		r = getDefault();
		if (r != null) return r;
		// Thrown lazily, when a table without any converter is first looked up.
		throw new InvalidConfigurationException("No default or per-table converter was specified for table '" + tableName + "'");
	}

}
