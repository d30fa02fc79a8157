/*
 * Checks that AbstractStore closes its registered tables and tells its membership listeners of
 * changes. It uses an anonymous store with an empty init, null tables and one member. The fields
 * closed and changes count the callbacks.
 */
package com.raldemex.correlator.memstore;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/** Closing a store closes its tables; membership listeners hear of changes. */
public class AbstractStoreTest {
	private int closed, changes;

	private final AbstractStore store = new AbstractStore("s") {
		public void init() {}
		public AbstractTable createTable(String tableName, String[] columns, String[] keyColumns) { return null; }
		public int getTotalClusterMembers() { return 1; }
	};

	/**
	 * Each table is a ConcurrentMapAdapter whose close only increments closed, so the count equals
	 * the number of tables the store closed.
	 */
	private AbstractTable table() {
		return new ConcurrentMapAdapter<Object, Object>(new ConcurrentHashMap<Object, Object>()) {
			public void close() { closed++; }
		};
	}

	@Test
	public void closeClosesRegisteredTables() {
		store.registerCloseHandlerForTable(table());
		store.registerCloseHandlerForTable(table());
		store.close();
		assertEquals(2, closed);
	}

	@Test
	public void membershipListenersToldOfChanges() {
		ClusterMembershipListener l = () -> changes++;
		store.addClusterMembershipListener(l);
		store.fireClusterMembersChanged(2, "two");
		store.removeClusterMembershipListener(l);
		// The listener was removed before this second change, so changes stays at 1.
		store.fireClusterMembersChanged(1, null);
		assertEquals(1, changes);
	}
}
