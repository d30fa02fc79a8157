package net.sf.ehcache.terracotta;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterTopologyListener;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.CacheEventListenerAdapter;
import net.sf.ehcache.management.event.ManagementEventSink;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.TerracottaStore;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.writer.writebehind.WriteBehind;

/**
 * Stand-in for the enterprise clustered Ehcache runtime and its Terracotta server (not shipped),
 * which Ehcache looks up by this name whenever a configuration is clustered: a one-node cluster
 * inside this process, whose one node is this one. Each clustered cache is a plain on-heap memory
 * store shared with no other process; the off-heap setting (maxBytesLocalOffHeap), pinning and
 * nonstop are accepted but not honoured, and the cluster url is not contacted.
 */
public class ExpressEnterpriseTerracottaClusteredInstanceFactory implements ClusteredInstanceFactory {
	private final String uuid = UUID.randomUUID().toString();

	private final ClusterNode node = new ClusterNode() {
		public String getId() { return uuid; }
		public String getHostname() { return InetAddress.getLoopbackAddress().getHostName(); }
		public String getIp() { return InetAddress.getLoopbackAddress().getHostAddress(); }
		public String toString() { return "ClusterNode[" + uuid + "]"; }
	};

	private final CacheCluster cluster = new CacheCluster() {
		private final List<ClusterTopologyListener> listeners = new CopyOnWriteArrayList<ClusterTopologyListener>();
		public ClusterScheme getScheme() { return ClusterScheme.TERRACOTTA; }
		public ClusterNode getCurrentNode() { return node; }
		public ClusterNode waitUntilNodeJoinsCluster() { return node; }
		public Collection<ClusterNode> getNodes() { return Collections.singletonList(node); }
		public boolean isClusterOnline() { return true; }
		public boolean addTopologyListener(ClusterTopologyListener l) { return listeners.add(l); }
		public boolean removeTopologyListener(ClusterTopologyListener l) { return listeners.remove(l); }
		public void removeAllListeners() { listeners.clear(); }
		public List<ClusterTopologyListener> getTopologyListeners() { return listeners; }
	};

	public ExpressEnterpriseTerracottaClusteredInstanceFactory(TerracottaClientConfiguration config, ClassLoader loader) {
	}

	/**
	 * A memory store as a TerracottaStore: its clustered size is its size, it is node coherent and
	 * its transactional mode is the cache's; it has no other node to tell of listener changes.
	 */
	public Store createStore(final Ehcache cache) {
		final Store store = MemoryStore.create(cache, new UnboundedPool());
		return (Store) Proxy.newProxyInstance(TerracottaStore.class.getClassLoader(), new Class<?>[] {TerracottaStore.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getTerracottaClusteredSize")) return store.getSize();
					if (method.getName().equals("isNodeCoherent")) return true;
					if (method.getName().equals("getTransactionalMode")) return cache.getCacheConfiguration().getTransactionalMode();
					if (method.getName().equals("notifyCacheEventListenersChanged")) return null;
					if (method.getDeclaringClass() == TerracottaStore.class) throw new UnsupportedOperationException(method.getName());
					try {
						return method.invoke(store, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public CacheCluster getTopology() {
		return cluster;
	}

	public TerracottaStore createNonStopStore(Callable<TerracottaStore> store, Ehcache cache) {
		try {
			return store.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Local listeners already get local events, so nothing is replicated. */
	public CacheEventListener createEventReplicator(Ehcache cache) {
		return new CacheEventListenerAdapter();
	}

	public String getUUID() {
		return uuid;
	}

	public void linkClusteredCacheManager(String cacheManagerName, Configuration configuration) {
	}

	public void unlinkCache(String cacheName) {
	}

	public void enableNonStopForCurrentThread(boolean enable) {
	}

	/**
	 * Does nothing here, whereas the enterprise runtime shuts down its Terracotta client
	 * connection.
	 */
	public void shutdown() {
	}

	public ManagementEventSink createEventSink() {
		return (event, type) -> { };
	}

	/**
	 * Fails here, whereas the enterprise runtime gives clustered caches a write-behind queue.
	 */
	public WriteBehind createWriteBehind(Ehcache cache) {
		throw new UnsupportedOperationException("createWriteBehind");
	}

	public TransactionIDFactory createTransactionIDFactory(String uuid, String cacheManagerName) {
		throw new UnsupportedOperationException("createTransactionIDFactory");
	}

	public SoftLockManager getOrCreateSoftLockManager(Ehcache cache) {
		throw new UnsupportedOperationException("getOrCreateSoftLockManager");
	}

	/**
	 * Fails here, whereas the enterprise runtime removes the cache from the Terracotta server.
	 */
	public boolean destroyCache(String cacheManagerName, String cacheName) {
		throw new UnsupportedOperationException("destroyCache");
	}

	public void waitForOrchestrator(String cacheManagerName) {
		throw new UnsupportedOperationException("waitForOrchestrator");
	}
}
