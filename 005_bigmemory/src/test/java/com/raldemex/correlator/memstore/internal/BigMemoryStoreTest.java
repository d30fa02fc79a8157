/*
 * Runs the BigMemory provider end to end through DistMemStoreConfigManager. The manager is loaded
 * once per class from src/test/resources/bigmemory, and each test gets a new bigmemory store that
 * is closed afterwards. The tests cover schema checks, store close, an aborted wait for cluster
 * size, configuration taken from Spring, factory checks, name escaping, membership events, table
 * operations, iteration, row-change events and search. Decorators records the properties of each
 * cache it decorates so that a test can read them back.
 */
package com.raldemex.correlator.memstore.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.correlator.memstore.AbstractStore;
import com.raldemex.correlator.memstore.AbstractTable;
import com.raldemex.correlator.memstore.DistMemStoreProviderException;
import com.raldemex.correlator.memstore.RowValue;
import com.raldemex.correlator.memstore.provider.bigmemory.QueryHelper;
import com.raldemex.correlator.memstore.provider.bigmemory.StoreFactory;
import com.raldemex.stubs.correlator.CorrelatorHost;
import com.raldemex.util.ClassLoaderRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterTopologyListener;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.constructs.CacheDecoratorFactory;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.SearchException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The BigMemory provider end to end, as the host loads it from a config dir
 * (src/test/resources/bigmemory), over the one-node cluster stand-in.
 */
public class BigMemoryStoreTest {
	/**
	 * Every table here has the columns name (string), age (integer) and score (float), in the
	 * order row() fills them.
	 */
	private static final String[] TYPES = {"string", "integer", "float"};
	private static final String[] NAMES = {"name", "age", "score"};
	private static DistMemStoreConfigManager manager;
	private AbstractStore store;

	/** Records the properties of each cache it decorates. */
	public static class Decorators extends CacheDecoratorFactory {
		/**
		 * This list is static and never cleared, so tests read its last entry rather than a fixed
		 * index.
		 */
		static final List<Properties> CREATED = new ArrayList<Properties>();
		public Ehcache createDecoratedEhcache(Ehcache cache, Properties properties) {
			CREATED.add(properties);
			return cache;
		}
		public Ehcache createDefaultDecoratedEhcache(Ehcache cache, Properties properties) {
			return cache;
		}
	}

	@BeforeClass
	public static void loadConfig() throws Exception {
		CorrelatorHost.load();
		manager = DistMemStoreConfigManager.createStoreManager("src/test/resources/bigmemory", BigMemoryStoreTest.class.getClassLoader());
	}

	@Before
	public void createStore() {
		store = manager.createStore("bigmemory");
	}

	@After
	public void closeStore() {
		// Tests that close the store themselves set store to null so it is not closed twice.
		if (store != null) manager.closeStore(store);
	}

	@AfterClass
	public static void shutdown() {
		manager.shutdown();
	}

	/**
	 * Each type has its own slot numbering, so index 0 in each setter fills the one string,
	 * integer and float column.
	 */
	private static RowValue row(String name, long age, double score) {
		return new RowValue().setString(0, name).setInteger(0, age).setFloat(0, score);
	}

	@Test
	public void storePreparedWithSchemaCheckAndClosed() throws Exception {
		// Creating the same table again with the same key columns is accepted; different key
		// columns throw TableSchemaMismatchException.
		AbstractTable t = manager.createTable(store, "people", TYPES, NAMES, "name,age,score");
		manager.createTable(store, "people", TYPES, NAMES, "name,age,score");
		try {
			manager.createTable(store, "people", TYPES, NAMES, "name,age");
			fail();
		} catch (TableSchemaMismatchException expected) {
		}
		t.put("k", row("a", 1, 0));
		manager.closeStore(store);
		store = null;
		assertNull(CacheManager.getCacheManager(null));
	}

	@Test
	public void waitForMinClusterSizeAbortedByPreClose() throws Exception {
		manager.closeStore(store);
		store = null;
		// createStore("twoNodes") is expected to block until the cluster is large enough, so it
		// runs on another thread. The loop polls until that thread is WAITING or dead, and only
		// then does preCloseStore abort the wait.
		FutureTask<AbstractStore> twoNodes = new FutureTask<AbstractStore>(() -> manager.createStore("twoNodes"));
		Thread waiter = new Thread(twoNodes);
		waiter.start();
		while (waiter.isAlive() && waiter.getState() != Thread.State.WAITING) Thread.sleep(10);
		manager.preCloseStore();
		try {
			twoNodes.get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof AbortDueToShutdownException);
		}
		// reopenStore lets createStore work again, and the new store gives the @After hook
		// something to close.
		manager.reopenStore();
		store = manager.createStore("bigmemory");
	}

	@Test
	public void clusteredConfigurationFromSpring() {
		Configuration c = CacheManager.getCacheManager(null).getConfiguration();
		assertEquals("localhost:9510", c.getTerracottaConfiguration().getUrl());
		// 16L << 30 is 16 GiB of off-heap memory, 17179869184 bytes.
		assertEquals(16L << 30, c.getMaxBytesLocalOffHeap());
		CacheConfiguration d = c.getDefaultCacheConfiguration();
		assertEquals(PinningConfiguration.Store.INCACHE, d.getPinningConfiguration().getStore());
		assertEquals("localReadsAndExceptionOnWrite", d.getTerracottaConfiguration().getNonstopConfiguration().getTimeoutBehavior().getType());
		assertEquals(Level.WARNING, java.util.logging.Logger.getLogger("net.sf.ehcache").getLevel());
		assertSame(StoreFactory.class.getClassLoader(), ClassLoaderRegistry.get("bigmemory"));

		// The fromFile store has its own CacheManager, whose default cache holds at most 100
		// entries on heap.
		AbstractStore fromFile = manager.createStore("fromFile");
		assertEquals(100, CacheManager.getCacheManager("fromFile").getConfiguration().getDefaultCacheConfiguration().getMaxEntriesLocalHeap());
		manager.closeStore(fromFile);
	}

	@Test
	public void factorySettingsChecked() throws Exception {
		try {
			new StoreFactory().setRowChangedOldValueRequired(true);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		StoreFactory f = new StoreFactory();
		f.setClusterName("c");
		// Setting a search attribute to expose, t.name, on a factory with only a cluster name
		// makes afterPropertiesSet throw DistMemStoreProviderException.
		f.getExposeSearchAttributesSet().add("t.name");
		try {
			f.afterPropertiesSet();
			fail();
		} catch (DistMemStoreProviderException expected) {
		}
	}

	@Test
	public void createTableEscapesNameAndAppliesSettings() throws Exception {
		// The cache name escapes . as &#46; and : as &#58;, so a.b:c becomes a&#46;b&#58;c.
		store.createTable("a.b:c", TYPES, NAMES);
		CacheManager cm = CacheManager.getCacheManager(null);
		assertTrue(cm.cacheExists("a&#46;b&#58;c"));
		Properties p = Decorators.CREATED.get(Decorators.CREATED.size() - 1);
		assertEquals("a&#46;b&#58;c", p.getProperty("tableName"));
		assertEquals("yes", p.getProperty("shared"));

		int[] changes = new int[1];
		store.addClusterMembershipListener(() -> changes[0]++);
		CacheCluster cluster = cm.getCluster(ClusterScheme.TERRACOTTA);
		// Calling every topology listener with the current node acts as a join event. The store's
		// listener hears it once, and the member count stays 1.
		for (ClusterTopologyListener l : cluster.getTopologyListeners()) l.nodeJoined(cluster.getCurrentNode());
		assertEquals(1, changes[0]);
		assertEquals(1, store.getTotalClusterMembers());
	}

	@Test
	public void tableOperationsWithAndWithoutCompareAndSwap() {
		// On noCas the conditional operations do not compare values. putIfAbsent reports no
		// previous row, replace succeeds whatever the expected row, and remove(k, b) removes a row
		// that holds a.
		AbstractTable cas = store.createTable("cas", TYPES, NAMES), plain = store.createTable("noCas", TYPES, NAMES);
		RowValue a = row("a", 1, 1), b = row("b", 2, 2);
		assertNull(cas.putIfAbsent("k", a));
		assertEquals(a, cas.putIfAbsent("k", b));
		assertFalse(cas.replace("k", b, a));
		assertTrue(cas.replace("k", a, b));
		assertFalse(cas.remove("k", a));
		assertTrue(cas.remove("k", b));
		assertFalse(cas.containsKey("k"));

		plain.put("k", a);
		assertNull(plain.putIfAbsent("k", b));
		assertTrue(plain.replace("k", a, a));
		assertEquals(a, plain.get("k"));
		assertTrue(plain.remove("k", b));
		assertNull(plain.remove("k"));

		// Each row's name equals its key, which lets the loop match each key with its own row.
		for (int i = 0; i < 45; i++) cas.put("r" + i, row("r" + i, i, 0));
		List<String> keys = new ArrayList<String>();
		for (Map.Entry<String, RowValue> e : cas) {
			assertEquals(e.getKey(), e.getValue().getString(0));
			keys.add(e.getKey());
		}
		assertEquals(45, new HashSet<String>(keys).size());
		assertEquals(45, cas.size());
		// a row of a later batch removed while iterating is not returned; a row removed through
		// the iterator leaves the table
		Iterator<Map.Entry<String, RowValue>> it = cas.iterator();
		// Of the 45 rows, the one removed here is skipped, so 44 are seen; removing keys.get(7)
		// through the iterator then leaves 43 in the table.
		cas.remove(keys.get(30));
		int seen = 0;
		for (; it.hasNext(); seen++) {
			if (it.next().getKey().equals(keys.get(7))) it.remove();
		}
		assertEquals(44, seen);
		assertFalse(cas.containsKey(keys.get(7)));
		assertEquals(43, cas.size());
		cas.clear();
		assertEquals(0, cas.size());
	}

	@Test
	public void rowChangesReachSubscribedContext() {
		AbstractTable t = store.createTable("watched", TYPES, NAMES);
		t.getRowChangedSubscriptionManager().addSubscription(7, 1);
		t.put("k", row("a", 1, 0.5));
		t.put("k", row("b", 2, 0.5));
		t.remove("k");
		String prefix = "com.raldemex.memorystore.RowChanged(";
		String suffix = ",\"bigmemory\",\"watched\",\"k\",";
		// The first put arrives as code 1 with an empty old row, the overwrite as code 3 with only
		// the new row, and the remove as code 2 with only the old row. Numbers are sent as quoted
		// text.
		assertEquals(Arrays.asList(prefix + 1 + suffix + "[],[\"a\",\"1\",\"0.5\"])",
				prefix + 3 + suffix + "[],[\"b\",\"2\",\"0.5\"])",
				prefix + 2 + suffix + "[\"b\",\"2\",\"0.5\"],[])"), CorrelatorHost.received(7));
	}

	@Test
	public void searchFindsKeysOfMatchingRows() {
		AbstractTable t = store.createTable("people", TYPES, NAMES);
		t.put("ann", row("ann", 41, 1));
		t.put("bob", row("bob", 29, 1));
		t.put("cy", row("cy", 35, 1));
		String[] keys = QueryHelper.search("people", new Attribute<Long>("age").ge(30L));
		Arrays.sort(keys);
		assertArrayEquals(new String[] {"ann", "cy"}, keys);
		try {
			// A query on score is refused with SearchException, while the age query above works.
			QueryHelper.search("people", new Attribute<Double>("score").eq(1.0));
			fail();
		} catch (SearchException notExposed) {
		}
	}
}
