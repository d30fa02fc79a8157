package com.raldemex.correlator.memstore;

import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface for store implemented by a provider
 */
public abstract class AbstractStore {
	private static final Logger LOGGER = Logger
			.getLogger(AbstractStore.class);
	private final String storeName;
	/**
	 * Guards isClosed, tablesToClose and clusterMemberListeners; private, so no outside code can
	 * synchronize on it.
	 */
	private final Object lock = new Object() {
	};
	private final List<AbstractTable> tablesToClose = new ArrayList<AbstractTable>();
	private boolean /* under lock */ isClosed = false;
	private final List<ClusterMembershipListener> clusterMemberListeners = new ArrayList<ClusterMembershipListener>();
	
	/** Implement system logic to create the store, 
	 * such as connecting to the cluster - but 
	 * connecting to the store itself should be done in 
	 * createTable  
	 */
	public abstract void init() throws Exception; 
	
	/** Create the table with default configuration. 
	 * 
	 * @param tableName
	 * @param columns names of columns
	 * @param keyColumns
	 * @throws DistMemStoreProviderException if the table cannot be created
	 */
	public abstract AbstractTable createTable(final String tableName, String[] columns, String[] keyColumns) 
	throws DistMemStoreProviderException;
	
	/** You may register tables for closing provided this object 
	 * has not yet been closed. 
	 * @param table
	 * @return the table that was passed in
	 */
	public AbstractTable registerCloseHandlerForTable(final AbstractTable table) {
		assert table!=null;
		synchronized (lock) {
			// Once close() has run, the table is not added and so is never closed by this store;
			// it is still returned to the caller.
			if (!isClosed) tablesToClose.add(table); 
		}
		return table;
	}

	public AbstractStore(final String name) {
		this.storeName = name;
	}

	/** Closes this store and all tables registered for closing. */
	public void close() {
		boolean alreadyShutdown = false;
		AbstractTable[] tablesToClose;
		// Snapshot the tables and set isClosed in one critical section, so a concurrent register
		// either makes the snapshot or is ignored.
		synchronized(lock) {
			alreadyShutdown = this.isClosed;
			isClosed = true; // cannot addTable after this (any attempts do nothing)
			tablesToClose = this.tablesToClose.toArray(new AbstractTable[0]);
		}
		// With assertions disabled a second close still closes every registered table again, after
		// the warning.
		assert !alreadyShutdown; // shouldn't call close multiple times
		if (alreadyShutdown) LOGGER.warn("Shutdown has unexpectedly been requested more than once.");
		
		// close tables.
		for (final AbstractTable o : tablesToClose) o.close();
	}

	/**
	 * @return configured name of this store
	 */
	public final String getName() {
		return storeName;
	}

	/**
	 * Returns the current (approximate) number of instances of the store that
	 * make up this system.
	 */
	public abstract int getTotalClusterMembers();

	/**
	 * To be called when there's a change in cluster membership - informs
	 * registered listeners that they may need to take some action
	 */
	public final void fireClusterMembersChanged(int newSize, String membershipDisplayInfo) {
		
		// A null or empty info string adds nothing to the log line; otherwise it is appended after
		// "; ".
		membershipDisplayInfo = StringUtil.isEmptyString(membershipDisplayInfo)?"":("; "+membershipDisplayInfo);
		LOGGER.info("MemoryStore Distributed Store '" + getName() + "' size is now "+newSize+" after change in cluster membership" + membershipDisplayInfo);
		ClusterMembershipListener[] clusterMemberListenersLocal;
		synchronized (lock) {
			// Listeners are called on a copy taken under the lock, so they may add or remove
			// listeners while being notified.
			clusterMemberListenersLocal = clusterMemberListeners.toArray(new ClusterMembershipListener[0]);
		}
		for (ClusterMembershipListener cml : clusterMemberListenersLocal) {
			cml.onClusterMembersChanged();
		}
	}

	public final void addClusterMembershipListener(final ClusterMembershipListener listener) {
		synchronized(lock) {
			clusterMemberListeners.add(listener);	
		}
	}

	public final void removeClusterMembershipListener(final ClusterMembershipListener listener) {
		synchronized(lock) {
			clusterMemberListeners.remove(listener);
		}
	}

}
