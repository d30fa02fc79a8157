package com.raldemex.correlator.memstore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Representation of an entire remote row, or a local copy of it.
 * <p>
 * For strings the <code>byte[]</code> methods avoid the encoding step of
 * their {@link String} equivalents.
 * <p>
 * Row values may be passed by reference between calls, so they
 * must not be modified unless they are clones
 * (<code>rowValue.clone()</code>)
 */
public class RowValue implements Serializable {

	private static final long serialVersionUID = 5832358237306820665L;

	/**
	 * All strings are stored as UTF-8 bytes with a trailing zero byte.
	 */
	private static final Charset STRING_CHARSET = Charset.forName("UTF-8");

	/**
	 * Each array is null until a field of that type is set or sized by the helper; getters treat
	 * null and short arrays as unset.
	 */
	byte[][] strings;

	long[] integers;

	double[] floats;

	boolean[] booleans;

	Number[] decimals;

	/**
	 * Transient fields are lost on serialization, so a deserialized row has no store object and
	 * extraFields is null.
	 */
	transient Object storeSpecificObject;

	
	transient Map<String, Object> extraFields;
	
	/** Provided for use by providers that need to
	 * support temporarily adding an unspecified 
	 * set of extra values of any type.
	 * <p>
	 * Created on first access. These are not serialized; {@link #clone()}
	 * copies them into a new map.
	 */
	public Map<String, Object> getExtraFields() {
		// Calling this creates the map, so use hasExtraFields to test without allocating.
		if (extraFields==null) extraFields = new HashMap<String, Object>();
		return extraFields;
	}
	/**
	 * @see #getExtraFields()
	 */
	public boolean hasExtraFields() {
		return extraFields!=null && extraFields.size()>0;
	}
	/** Returns the extra field keys, sorted */
	private String[] getExtraFieldKeys() {
		if (extraFields==null) return new String[0];
		String[] keys = extraFields.keySet().toArray(new String[extraFields.size()]);
		Arrays.sort(keys);
		return keys;
	}

	/**
	 * Provided so that the provider can store its own provider specific object.
	 * This is <code>transient</code>, so it is not serialized.
	 * <p>
	 * Do not use this for any other purpose. 
	 * @return the provider specific object, or null
	 */
	public Object getStoreSpecificObject() {
		return storeSpecificObject;
	}

	/**
	 * @see #getStoreSpecificObject()
	 */
	public void setStoreSpecificObject(Object o) {
		this.storeSpecificObject = o;
	}

	/**
	 * Initializes the internal arrays to the sizes given by the helper.
	 */
	RowValue(RowValueHelper helper) {
		// A zero count leaves the array null, matching an unset row, so equals treats both alike.
		strings = helper.scount == 0 ? null : new byte[helper.scount][];
		integers = helper.icount == 0 ? null : new long[helper.icount];
		floats = helper.fcount == 0 ? null : new double[helper.fcount];
		booleans = helper.bcount == 0 ? null : new boolean[helper.bcount];
		decimals = helper.dcount == 0 ? null : new Number[helper.dcount];
	}

	/** Utility constructor for users to instantiate their own instances */
	public RowValue() {
	}

	public String toString() {
		String[] strstrings = new String[strings == null?0:strings.length];
		for (int i=0;i<strstrings.length; i++) strstrings[i] = getString(i);
		StringBuilder sb = new StringBuilder();
		if (booleans != null && booleans.length > 0) sb.append(", bools=").append(Arrays.toString(booleans));
		if (integers != null && integers.length > 0) sb.append(", integers=").append(Arrays.toString(integers));
		if (floats != null && floats.length > 0) sb.append(", floats=").append(Arrays.toString(floats));
		if (strstrings.length > 0) sb.append(", strings=").append(Arrays.toString(strstrings));
		if (decimals != null && decimals.length > 0) sb.append(", decimals=").append(Arrays.toString(decimals));
		// drop the leading ", "
		if (sb.length()>0) sb.delete(0, 2);
		sb.insert(0, "RowValue<");
		sb.append(">");
		return sb.toString();
	}

	/**
	 * Creates a clone of a RowValue, copying its field arrays and extra fields;
	 * the store-specific object and the string byte arrays are shared.
	 * @return the clone
	 */
	public RowValue clone() {
		RowValue r = new RowValue();
		// Copies are shallow: the per-field byte arrays and decimal objects are shared with the
		// original, so they must not be changed in place.
		if (strings != null) r.strings = Arrays.copyOf(strings, strings.length);
		if (integers != null) r.integers = Arrays.copyOf(integers, integers.length);
		if (floats != null) r.floats = Arrays.copyOf(floats, floats.length);
		if (booleans != null) r.booleans = Arrays.copyOf(booleans, booleans.length);
		if (decimals != null) r.decimals = Arrays.copyOf(decimals, decimals.length);
		r.storeSpecificObject = storeSpecificObject;

		// An empty extraFields map becomes null in the clone.
		r.extraFields = this.hasExtraFields()?(new HashMap<String, Object>(extraFields)):null;
		
		return r;
	}

	/**
	 * extraFields and storeSpecificObject take no part in equality, so rows differing only in them
	 * are equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof RowValue)) return false;
		RowValue other = (RowValue) obj;
		if (!Arrays.equals(integers, other.integers)) return false;
		if (!Arrays.equals(floats, other.floats)) return false;
		if (!Arrays.equals(booleans, other.booleans)) return false;
		
		if (!Arrays.equals(decimals, other.decimals)) return false;
		
		// A null strings array and an empty one are unequal, unlike the reading methods, which
		// treat both as all empty.
		if ((strings!=null)!=(other.strings!=null)) return false;
		if (strings!=null) {
			if (strings.length!=other.strings.length) return false;
			for (int i=0; i<strings.length; i++) if (!Arrays.equals(strings[i], other.strings[i])) return false;
		}
		return true;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(booleans);
		result = prime * result + Arrays.hashCode(floats);
		result = prime * result + Arrays.hashCode(integers);
		
		result = prime * result + Arrays.hashCode(decimals);
		// Strings are hashed element by element so that hashCode agrees with the byte-content
		// comparison in equals.
		if (strings!=null) {
			for (int i=0; i<strings.length; i++) result = prime * result + Arrays.hashCode(strings[i]);
		}
		return result;
	
	}

	/**
	 * Get the given typed index. Returns "" if the field has not been set.
	 */
	public final String getString(int typedIndex) {
		byte[] terminated = getStringBytes(typedIndex);
		// Stored bytes should end in a zero byte, which is dropped; e.g. {104,105,0} gives "hi".
		// An empty array gives "".
		if (terminated.length<1) return ""; // inconsistent state
		return new String(terminated, 0, terminated.length-1, STRING_CHARSET);
	}
	
	/**
	 * @see #getString(int)
	 */
	public final byte[] getStringBytes(final int typedIndex) {
		// Unset, out-of-range and negative indexes all give a fresh one-byte array holding only
		// the terminator.
		if (strings == null || typedIndex>=strings.length || typedIndex<0) return new byte[]{0}; // default value
		if (strings[typedIndex]==null) return new byte[]{0};
		// Returns the stored array itself, not a copy.
		return strings[typedIndex];
	}

	/**
	 * Set the given typed index. Strings are encoded as UTF8 and null-terminated. 
	 * {@link #getString(int)} will return "" before it is set
	 * <p>
	 * Returns this object for chaining. 
	 */
	public final RowValue setString(int typedIndex, String value) {
		setString(typedIndex, 0, value);
		return this;
	}
	
	/**
	 * This is a low-level byte for byte string; it's up to you to make sure it has a trailing null and is encoded as you want. 
	 */
	public final RowValue setStringBytes(int typedIndex, byte[] value) {
		setString(typedIndex, 0, value);
		return this;
	}

	/**
	 * Shared one-byte zero array for null and empty strings; callers receiving it must not write
	 * to it.
	 */
	private static final byte[] EMPTY_TERMINATED_STRING_BYTE_ARRAY = new byte[1];

	/**
	 * @param typedIndex
	 * @param maxSizeHint
	 * @param v
	 * @deprecated May be removed during API cleanups
	 */
	@Deprecated
	public final void setString(int typedIndex, int maxSizeHint, final String v) {
		// Null and empty both store the shared empty terminated array, so the two cannot be told
		// apart later.
		if (v==null||v.length()==0) {
			setString(typedIndex, maxSizeHint, EMPTY_TERMINATED_STRING_BYTE_ARRAY);
			return;
		}
		byte[] unterminated = v.getBytes(STRING_CHARSET);
		// copyOf pads with zero, giving the terminator; e.g. "ab" becomes {97,98,0}.
		byte[] bytesTerminated = Arrays.copyOf(unterminated, unterminated.length + 1);
		bytesTerminated[unterminated.length] = 0;

		setString(typedIndex, maxSizeHint, bytesTerminated);

	}

	/**
	 * maxSizeHint is the minimum size the strings array is grown to. Use {@link #setStringBytes(int, byte[])} with a null-terminated byte array or {@link #setString(int, String)}.
	 * @deprecated May be removed during API cleanups
	 */
	@Deprecated
	public final void setString(int typedIndex, int maxSizeHint, byte[] utf8ByteString) {
		// The array always grows to at least typedIndex+1; a negative index throws
		// ArrayIndexOutOfBoundsException.
		if (typedIndex + 1 > maxSizeHint) maxSizeHint = typedIndex + 1;
		// Growing copies the existing values, and the new slots stay null, which reads as "".
		if (strings == null) strings = new byte[maxSizeHint][];
		else if (strings.length < maxSizeHint) strings = Arrays.copyOf(strings, maxSizeHint);

		strings[typedIndex] = utf8ByteString;
	}

	/**
	 * 
	 * Get the given typed index. Returns 0 before it is set
	 */
	public final long getInteger(int typedIndex) {
		if (integers == null || typedIndex>=integers.length || typedIndex<0) return 0;
		return integers[typedIndex];
	}

	/**
	 * Set the given typed index
	 * 
	 * Returns this object for chaining. 
	 */
	public final RowValue setInteger(int typedIndex, long value) {
		setInteger(typedIndex, 0, value);
		return this;
	}
	/**
	 * @param typedIndex
	 * @param maxSizeHint minimum size the integers array is grown to
	 * @param v
	 * @deprecated May be removed during API cleanups
	 */
	@Deprecated
	public final void setInteger(int typedIndex, int maxSizeHint, long v) {
		if (typedIndex + 1 > maxSizeHint) maxSizeHint = typedIndex + 1;
		// Arrays only grow, never shrink; e.g. setting index 4 on a 2-long array gives length 5
		// with 0 in the new slots.
		if (integers == null) integers = new long[maxSizeHint];
		else if (integers.length < maxSizeHint) integers = Arrays.copyOf(integers, maxSizeHint);

		integers[typedIndex] = v;
	}

	/**
	 * Get the given typed index. Returns 0.0 before it is set
	 */
	public final double getFloat(int typedIndex) {
		if (floats == null || typedIndex>=floats.length || typedIndex<0) return 0;
		return floats[typedIndex];
	}

	/**
	 * Set the given typed index
	 * 
	 * Returns this object for chaining. 
	 */
	public final RowValue setFloat(int typedIndex, double value) {
		setFloat(typedIndex, 0, value);
		return this;
	}
	
	/**
	 * @param typedIndex
	 * @param maxSizeHint
	 * @param v
	 * @deprecated May be removed during API cleanups
	 */
	@Deprecated
	public final void setFloat(int typedIndex, int maxSizeHint, double v) {
		if (typedIndex + 1 > maxSizeHint) maxSizeHint = typedIndex + 1;
		if (floats == null) floats = new double[maxSizeHint];
		else if (floats.length < maxSizeHint) floats = Arrays.copyOf(floats, maxSizeHint);

		floats[typedIndex] = v;
	}

	/**
	 * Get the given typed index. Returns false before it is set
	 */
	public final boolean getBoolean(int typedIndex) {
		if (booleans == null || typedIndex>=booleans.length || typedIndex<0) return false;
		return booleans[typedIndex];
	}

	/**
	 * Set the given typed index
	 * 
	 * Returns this object for chaining. 
	 */
	public final RowValue setBoolean(int typedIndex, boolean value) {
		setBoolean(typedIndex, 0, value);
		return this;
	}
	/**
	 * @param typedIndex
	 * @param maxSizeHint
	 * @param v
	 * @deprecated May be removed during API cleanups
	 */
	@Deprecated
	public final void setBoolean(int typedIndex, int maxSizeHint, boolean v) {
		if (typedIndex + 1 > maxSizeHint) maxSizeHint = typedIndex + 1;
		if (booleans == null) booleans = new boolean[maxSizeHint];
		else if (booleans.length < maxSizeHint) booleans = Arrays.copyOf(booleans, maxSizeHint);

		booleans[typedIndex] = v;
	}

	/**
	 * Get the given typed index. Returns zero value BigDecimal before it is set
	 */
	public final Number getDecimal(int typedIndex) {
		// A new BigDecimal zero is made on each miss, but a slot that was grown and never set
		// returns null.
		if (decimals == null || typedIndex>=decimals.length || typedIndex<0) return new BigDecimal(0.0); // not fast but safe
		return decimals[typedIndex];
	}

	/**
	 * Set the given typed index. Returns this object for chaining. 
	 * 
	 */
	public final RowValue setDecimal(int typedIndex, Number value) {
		setDecimal(typedIndex, 0, value);
		return this;
	}
	
	@Deprecated 
	public final void setDecimal(int typedIndex, int maxSizeHint, Number v) {
		if (typedIndex + 1 > maxSizeHint) maxSizeHint = typedIndex + 1;
		if (decimals == null) decimals = new Number[maxSizeHint];
		else if (decimals.length < maxSizeHint) decimals = Arrays.copyOf(decimals, maxSizeHint);

		decimals[typedIndex] = v;
	}

}
