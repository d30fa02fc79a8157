/*
 * Checks RowChangedSubscriptionManager against CorrelatorHost, which records the event text
 * delivered to each context id. The anonymous subclass counts listener adds and removes instead of
 * registering a listener. The listener is added with the first subscription and removed after the
 * last, and nothing is delivered after shutdown.
 */
package com.raldemex.correlator.memstore.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.correlator.memstore.RowValue;
import com.raldemex.stubs.correlator.CorrelatorHost;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Row changes reach every subscribed context as event text, through the native host call. */
public class RowChangedSubscriptionManagerTest {
	private static final String MISSED = "com.raldemex.memorystore.MissedRowChanges(\"store\",\"table\")";
	private int added, removed;

	private final RowChangedSubscriptionManager mgr = new RowChangedSubscriptionManager("store", "table",
			new String[] {"string", "integer", "float", "boolean", "decimal"}) {
		public void addRowChangedListener() { added++; }
		public void removeRowChangedListener() { removed++; }
	};

	@BeforeClass
	public static void loadHost() throws Exception {
		CorrelatorHost.load();
	}

	@Test
	public void subscribedContextsReceiveEvents() {
		// Three subscriptions over two contexts add the listener only once.
		mgr.addSubscription(101, 1);
		mgr.addSubscription(101, 2);
		mgr.addSubscription(102, 1);
		assertEquals(1, added);
		RowValue old = new RowValue().setString(0, "a\"b\\").setInteger(0, 5).setFloat(0, 1.5).setBoolean(0, true)
				.setDecimal(0, new BigDecimal("1.25"));
		mgr.fireRowChanged(RowChangedType.REMOVE, "k", old, new RowValue());
		// Expected text: code 2 for REMOVE, then store, table and key. Next come the old row's
		// fields as quoted strings, with \" and \\ escaped, and an empty list for the new row.
		String removal = "com.raldemex.memorystore.RowChanged(2,\"store\",\"table\",\"k\","
				+ "[\"a\\\"b\\\\\",\"5\",\"1.5\",\"true\",\"1.25\"],[])";
		assertEquals(Arrays.asList(removal), CorrelatorHost.received(102));

		mgr.removeSubscription(102, 1);
		mgr.fireMissedRowChanges();
		assertEquals(Arrays.asList(removal, MISSED), CorrelatorHost.received(101));
		// Context 102 was unsubscribed before the missed-changes event, so it still holds only the
		// removal.
		assertEquals(1, CorrelatorHost.received(102).size());

		mgr.removeSubscription(101, 1);
		assertEquals(0, removed);
		mgr.removeSubscription(101, 2);
		assertEquals(1, removed);
		try {
			// Removing a subscription that is already gone throws IllegalArgumentException.
			mgr.removeSubscription(101, 2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void nothingSentAfterShutdown() {
		mgr.addSubscription(103, 1);
		mgr.shutdown();
		assertEquals(1, removed);
		mgr.fireMissedRowChanges();
		assertTrue(CorrelatorHost.received(103).isEmpty());
	}
}
