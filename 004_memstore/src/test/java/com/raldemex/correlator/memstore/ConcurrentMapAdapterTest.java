/*
 * Checks that ConverterConfig gives a table its own converter or else the default one. It also
 * checks that ConcurrentMapAdapter converts keys through that converter on the way to the backing
 * map and back, and keeps the ConcurrentMap meaning of its conditional operations.
 */
package com.raldemex.correlator.memstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raldemex.exceptions.InvalidConfigurationException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/** A table over a ConcurrentMap, with the converter that ConverterConfig selects. */
public class ConcurrentMapAdapterTest {

	@Test
	public void tableOverMapWithPerTableConverter() {
		// This converter upper-cases keys going into the map and lower-cases them coming out, so
		// the map and the table show different forms of the same key.
		RowKeyValueConverter<Object, Object> upperKeys = new DefaultRowKeyValueConverter<Object, Object>() {
			public Object fromStringKey(String key) { return key.toUpperCase(); }
			public String toStringKey(Object key) { return ((String) key).toLowerCase(); }
		};
		ConverterConfig<Object, Object> cc = new ConverterConfig<Object, Object>();
		cc.setDefault(new DefaultRowKeyValueConverter<Object, Object>());
		cc.getByTable().put("t", upperKeys);
		assertSame(upperKeys, cc.getConverter("t"));
		assertSame(cc.getDefault(), cc.getConverter("other"));

		ConcurrentHashMap<Object, Object> map = new ConcurrentHashMap<Object, Object>();
		ConcurrentMapAdapter<Object, Object> t = new ConcurrentMapAdapter<Object, Object>(map, cc.getConverter("t"));
		RowValue a = new RowValue().setString(0, "a"), b = new RowValue().setString(0, "b");
		assertNull(t.putIfAbsent("k", a));
		assertEquals(a, t.putIfAbsent("k", b));
		// The key k is stored as K in the backing map, which shows the converter ran on the way
		// in.
		assertTrue(map.containsKey("K"));
		// A conditional replace or remove succeeds only when the current row equals the expected
		// one. With a current, expecting b fails; after b replaces a, removing with a fails and
		// removing with b succeeds.
		assertFalse(t.replace("k", b, a));
		assertTrue(t.replace("k", a, b));
		for (Map.Entry<String, RowValue> e : t) {
			assertEquals("k", e.getKey());
			assertEquals(b, e.getValue());
		}
		assertFalse(t.remove("k", a));
		assertTrue(t.remove("k", b));
		assertEquals(0, t.size());
	}

	@Test(expected = InvalidConfigurationException.class)
	public void tableWithoutConverterRefused() {
		// With no default and no per-table entry, getConverter refuses the table.
		new ConverterConfig<Object, Object>().getConverter("t");
	}
}
