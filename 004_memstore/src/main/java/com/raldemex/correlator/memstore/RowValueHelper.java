package com.raldemex.correlator.memstore;

import com.raldemex.event.parser.FieldTypes;

import java.util.Iterator;

/**
 * A class to facilitate efficient (dynamic typed) access to row values inside the MemoryStore. Methods
 * on this class are thread safe. 
 */
public class RowValueHelper {
	
	/**
	 * For each schema position, the field's index among fields of the same type; e.g. schema
	 * (string, integer, string) gives {0, 0, 1}.
	 */
	final int [] indexes;
	/**
	 * Number of fields of each type, counted once in the constructor.
	 */
	final int icount, fcount, scount, bcount, dcount;
	
	private final String[] schemaTypes;
	
	/**
	 *  Creates a helper
	 * @param schemaTypes the schema types, in the right order 
	 */
	public RowValueHelper(String ... schemaTypes) {
		this.schemaTypes = schemaTypes;
		int i = 0, f = 0, s = 0, b = 0, d = 0;
		indexes = new int[schemaTypes.length];
		int n = 0;
		// Type names must match exactly; any unknown type stops construction with
		// IllegalArgumentException, so a helper never holds an unresolved position.
		for (String t: schemaTypes) {
			if (FieldTypes.STRING.getName().equals(t)) {
				indexes[n++] = s++; 
			} else if (FieldTypes.INTEGER.getName().equals(t)) {
				indexes[n++] = i++;
			} else if (FieldTypes.FLOAT.getName().equals(t)) {
				indexes[n++] = f++;
			} else if (FieldTypes.BOOLEAN.getName().equals(t)) {
				indexes[n++] = b++;
			} else if (FieldTypes.DECIMAL.getName().equals(t)) {
				indexes[n++] = d++;
			} else throw new IllegalArgumentException("Unknown schema type: "+t);
		}
		icount = i; bcount = b; fcount = f; scount = s; dcount = d;
	}
	
	/**
	 *  Creates a new row value that works with this helper's schema
	 * @return the new row
	 */
	public RowValue createRowValue() {
		return new RowValue(this);
	}
	
	/**
	 *  Gets a typed index for the given field index (for efficient access via getString etc.)
	 * @param fieldIndex the index in the field schema
	 * @return the index that can be passed to e.g. getString or -1 if it could not be resolved 
	 */
	public int getTypedIndex(int fieldIndex) {
		// Out-of-range positions, including negatives, give -1 instead of an array exception.
		if (fieldIndex < indexes.length && fieldIndex >= 0) return indexes[fieldIndex];
		return -1;
	}

	/** Gets an iterable over rv's field values, in schema order. */
	public Iterable<Object> fieldValues(final RowValue rv) {
		return new Iterable<Object>() {
			public Iterator<Object> iterator() {
				return new Iterator<Object>() {
					// Counters are per iterator, so each call to iterator() walks the row again
					// from the first field.
					int n = 0, i = 0, f = 0, s = 0, b = 0, d = 0;
					public boolean hasNext() {
						return n < schemaTypes.length;
					}
					public Object next() {
						// Walks the schema in the same order as the constructor, so the per-type
						// counters give the same indexes as the indexes array.
						String t = schemaTypes[n++];
						if (FieldTypes.STRING.getName().equals(t)) {
							return rv.getString(s++);
						} else if (FieldTypes.INTEGER.getName().equals(t)) {
							return rv.getInteger(i++);
						} else if (FieldTypes.FLOAT.getName().equals(t)) {
							return rv.getFloat(f++);
						} else if (FieldTypes.BOOLEAN.getName().equals(t)) {
							return rv.getBoolean(b++);
						} else if (FieldTypes.DECIMAL.getName().equals(t)) {
							return rv.getDecimal(d++);
						} else throw new IllegalArgumentException("Unknown schema type: "+t);
					}
					public void remove() {
						throw new UnsupportedOperationException("remove is not supported by this iterator");
					}
				};
			}
		};
	}
}
