/*
 * Checks RowValueHelper and RowValue. Typed indexes map schema positions to slots counted per
 * type, values come back in schema order, and a clone is equal to its source but independent of
 * it.
 */
package com.raldemex.correlator.memstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Typed fields of a row through its helper. */
public class RowValueTest {

	@Test
	public void fieldsByTypedIndexInSchemaOrder() {
		// Position 2 is the second string column, so its typed index is 1. Position 6 is past the
		// six columns, so it gives -1.
		RowValueHelper h = new RowValueHelper("string", "integer", "string", "float", "boolean", "decimal");
		assertEquals(1, h.getTypedIndex(2));
		assertEquals(-1, h.getTypedIndex(6));
		RowValue rv = h.createRowValue().setString(h.getTypedIndex(0), "h\u00e9").setInteger(h.getTypedIndex(1), 7)
				.setString(h.getTypedIndex(2), "b").setFloat(0, 1.5).setBoolean(0, true).setDecimal(0, new BigDecimal("2.5"));
		// String bytes are UTF-8 followed by a zero byte, so é becomes 0xc3 0xa9.
		assertArrayEquals(new byte[] {'h', (byte) 0xc3, (byte) 0xa9, 0}, rv.getStringBytes(0));
		List<Object> values = new ArrayList<Object>();
		for (Object v : h.fieldValues(rv)) values.add(v);
		assertEquals(Arrays.<Object>asList("h\u00e9", 7L, "b", 1.5, true, new BigDecimal("2.5")), values);
		assertEquals("", rv.getString(5));

		RowValue c = rv.clone();
		assertEquals(rv, c);
		assertEquals(rv.hashCode(), c.hashCode());
		// Changing the clone's second string leaves b in the original.
		c.setString(1, "x");
		assertNotEquals(rv, c);
		assertEquals("b", rv.getString(1));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownSchemaTypeRefused() {
		new RowValueHelper("string", "location");
	}
}
