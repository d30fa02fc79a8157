/*
 * Loads every spring.xml file in a config directory, with the directory's .properties files for
 * placeholder values, into one Spring context, and builds stores from the factory beans named in
 * it. createStore asks a factory for a store and runs init on it. It may create an internal table
 * of table schemas, then waits until the cluster is big enough, and closes the store if any step
 * fails. createTable checks each table's schema string against the one first recorded for that
 * name. One lock guards the shuttingDown flag, which preCloseStore sets to wake and abort waiters
 * and reopenStore clears. closeStore closes a store on its own thread, and shutdown destroys the
 * context.
 */
package com.raldemex.correlator.memstore.internal;

import com.raldemex.correlator.memstore.AbstractStore;
import com.raldemex.correlator.memstore.AbstractStoreFactory;
import com.raldemex.correlator.memstore.AbstractTable;
import com.raldemex.correlator.memstore.ClusterMembershipListener;
import com.raldemex.correlator.memstore.DistMemStoreProviderException;
import com.raldemex.correlator.memstore.RowValue;
import com.raldemex.exceptions.InvalidConfigurationException;
import com.raldemex.spring.RaldemexSpringXmlContext;
import com.raldemex.spring.SpringUtil;
import com.raldemex.spring.strategy.DefaultPropertySubstitutionStrategy;
import com.raldemex.spring.strategy.PropertyPlaceholderPreprocessor;
import com.raldemex.spring.strategy.StrategyProcessor;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.ObjectHolder;
import com.raldemex.util.Stopwatch;
import com.raldemex.util.concurrent.RaldemexThread;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.FileSystemXmlApplicationContext;

class DistMemStoreConfigManager {
	private static final Logger LOGGER = Logger.getLogger(DistMemStoreConfigManager.class);
	
	private final FileSystemXmlApplicationContext springAppCtx;
	/**
	 * Keyed by object identity, not equals, and holds entries only for stores whose factory
	 * enforces schemas. The map is synchronized because closeStore's closer thread removes entries
	 * while caller threads read and add them.
	 */
	private final Map<AbstractStore, AbstractTable> schemaTables = Collections.synchronizedMap(new IdentityHashMap<AbstractStore, AbstractTable>());
	
	public static DistMemStoreConfigManager createStoreManager(String configDir,
			ClassLoader parent) throws InvalidConfigurationException {
		// Saved so the finally block further down can restore the caller's context class loader.
		ClassLoader defCL = Thread.currentThread().getContextClassLoader();

		LOGGER.debug("DistMemStoreConfigManager.createStoreManager: " + configDir);

		File f = new File(configDir).getAbsoluteFile();
		try {
			// remove symlinks etc if possible
			f = f.getCanonicalFile();
		} catch (IOException e) {
			// but not essential
			LOGGER.debug("Unimportant failure to canonicalize config dir location: ", e);
		}
		configDir = f.getPath();

		// Checked before listing, because File.list and listFiles return null for a path that is
		// not a directory.
		if (!f.isDirectory())
			throw new InvalidConfigurationException(
					"Cannot find distributed MemoryStore configuration directory '"
							+ f.getPath() + "'");

		// get all the file names that ends with 'spring.xml' 
		String[] configFileNames = f.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Case-insensitive suffix match, so "Store-Spring.XML" is accepted as well as
				// "store-spring.xml".
				return name.toLowerCase().endsWith("spring.xml");
			}
		});
		// Sorting gives a fixed load order from one run to the next, independent of the order the
		// file system lists names in.
		Arrays.sort(configFileNames);

		// also sort the .properties files by name 
		File[] propsFiles = f.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".properties");
			}
		});
		Arrays.sort(propsFiles);

		// Prefix each config file name with the config dir path
		for (int i = 0; i < configFileNames.length; i++)
			configFileNames[i] = configDir + File.separator
					+ configFileNames[i];

		// The URLs keep the sorted order of propsFiles when they are passed to the placeholder
		// preprocessor.
		URL[] propUrls = new URL[propsFiles.length];
		for (int i = 0; i < propsFiles.length; i++)
			try {
				propUrls[i] = propsFiles[i].toURI().toURL();
			} catch (MalformedURLException e) {
				throw ExceptionUtil.propagateException(e);
			}

		// Properties files alone are not enough; at least one Spring XML file must exist.
		if (configFileNames.length == 0)
			throw new InvalidConfigurationException(
					"Cannot find any Spring XML configuration files (with names of the form '*-spring.xml') in distributed MemoryStore configuration directory '"
							+ configDir + "'");

		prepareConfigFileNames(configFileNames);

		RaldemexSpringXmlContext context;
		// parent is the context class loader only while Spring loads; the previous loader comes
		// back whether loading succeeds or throws.
		Thread.currentThread().setContextClassLoader(parent);
		try {
			DefaultPropertySubstitutionStrategy subStrategy = new DefaultPropertySubstitutionStrategy();
			// With this set to false, a placeholder that has no value is not ignored during
			// substitution.
			subStrategy.setIgnoreUnresolvablePlaceholders(false);
			StrategyProcessor strategyProcessor = new PropertyPlaceholderPreprocessor(
					propUrls, subStrategy);

			Stopwatch stopwatch = new Stopwatch();
			context = new RaldemexSpringXmlContext(configFileNames,
					strategyProcessor);
			// Logs only slow loads, those over 2000 ms.
			if (stopwatch.getElapsedMillis() > 2 * 1000) {
				LOGGER.info("Initializing distributed MemoryStore spring configuration took "+stopwatch.formatElapsedSeconds());
			}
		} catch (Exception e) {
			// Every load failure, whether from Spring or from substitution, goes through the same
			// transformation.
			throw SpringUtil.transformSpringException("Distributed MemoryStore",
					e);
		} finally {
			Thread.currentThread().setContextClassLoader(defCL);
		}
		return new DistMemStoreConfigManager(context);
	}

	/**
	 * Rewrites the array in place. Only names starting with "/" change: "/opt/cfg/a-spring.xml"
	 * becomes "file:/opt/cfg/a-spring.xml". Without the prefix, FileSystemXmlApplicationContext
	 * treats a leading-slash path as relative to the working directory.
	 */
	static void prepareConfigFileNames(String[] configFileNames) {
	    // Prefix config file names with 'file:' for absolute paths to make Spring handle correctly
	    for (int i = 0; i < configFileNames.length; i++) {
	        if (configFileNames[i].startsWith("/")) {
	            configFileNames[i] = "file:" + configFileNames[i];
	        }
	    }
    }

	/**
	 * Instances come only from createStoreManager, which supplies the context.
	 */
	private DistMemStoreConfigManager(FileSystemXmlApplicationContext springAppCtx) {
		this.springAppCtx = springAppCtx;
	}
	
	/**
	 * Guards shuttingDown and the waited-on member count. It is also held around getBean and
	 * context destroy, so those two never run at once.
	 */
	private final Object lock = new Object();
	private boolean shuttingDown = false;
	/**
	 * Blocks until the store reports at least initialMinClusterMembers cluster
	 * members, or until the manager starts shutting down.
	 * 
	 * @throws Exception
	 */
	private void waitForInitialMinClusterSize(final AbstractStore s,
			String storeName, int initialMinClusterMembers) throws Exception {
		// Only applies if this provider supports cluster size notifications
		try {
			// A count of 0 is always enough, because any reported count is at least 0. If the
			// provider throws UnsupportedOperationException, the method returns without waiting.
			if (s.getTotalClusterMembers() >= initialMinClusterMembers)
				return; // already at min size
		} catch (UnsupportedOperationException onse) {
			if (initialMinClusterMembers > 0)
				LOGGER
						.info("This provider does not support reporting cluster size; ignoring initialMinClusterMembers requirements");
			return; // nothing else for us to do
		}
		// Written by the listener's thread and read by the waiting thread, always under lock.
		final ObjectHolder<Integer> clusterMembers = new ObjectHolder<Integer>();
		ClusterMembershipListener clusterMembershipListener;
		// The listener is registered before the initial count is read, so a membership change
		// between the read and the registration is not lost.
		s.addClusterMembershipListener(clusterMembershipListener = new ClusterMembershipListener() {

			@Override
			public void onClusterMembersChanged() {
				// The size is fetched before the lock is taken, so the lock is held only for the
				// update and notify.
				int newSize = s.getTotalClusterMembers();
				synchronized (lock) {
					clusterMembers.object = newSize;
					lock.notifyAll();
				}

			}

		});
		// The finally block removes the listener on every exit: early return, abort or
		// interruption.
		try {
			// Prepare the variables used by the listener
			int initial = s.getTotalClusterMembers();
			synchronized (lock) {
				clusterMembers.object = initial;
				if (clusterMembers.object >= initialMinClusterMembers)
					return; // already at min size
				LOGGER.info("Waiting on cluster members joining. Required: "
						+ initialMinClusterMembers
						+ " (see initialMinClusterSize)");
				// The condition is rechecked after every wakeup, so spurious wakeups and unrelated
				// notifies are harmless. wait releases the lock so the listener and preCloseStore
				// can take it.
				while (!shuttingDown
						&& clusterMembers.object < initialMinClusterMembers) {
					LOGGER.debug(
							"Waiting on cluster members joining. Current: "
									+ clusterMembers.object + " Required: "
									+ initialMinClusterMembers
									+ " (see initialMinClusterSize)");
					lock.wait();
				}

				// Shutdown wins even if the required size was reached at the same moment.
				if (shuttingDown) {
					LOGGER.info("Cluster shutting down. Closing store '"
							+ storeName + "' (was waiting for initialMinClusterSize="
							+ initialMinClusterMembers + ", currently="
							+ clusterMembers.object + ")");
					throw new AbortDueToShutdownException(
							"Distributed MemoryStore '" + storeName
									+ "' could not be prepared as correlator is shutting down");
				}
				
				LOGGER.info("Finished waiting on cluster members joining. Current: "
						+ s.getTotalClusterMembers()
						+ " Required: "
						+ initialMinClusterMembers);
			}

		} finally {
			// whatever you do don't miss this
			s.removeClusterMembershipListener(clusterMembershipListener);
		}

	}

	public boolean containsBean(String storeName) {
		return springAppCtx.containsBean(storeName);
	}
	
	public AbstractStore createStore(String storeName)
			throws InvalidConfigurationException {
		// get the store factory bean from the spring config
		AbstractStoreFactory f;
		// Names the current phase for error messages. If s.init throws, for example, the message
		// reads "could not be initialized".
		String action = "created";
		try {
			// Held so the lookup cannot overlap shutdown's context destroy.
			synchronized (lock) {
				f = springAppCtx.getBean(storeName,
						AbstractStoreFactory.class);
				
			}
		} catch (NoSuchBeanDefinitionException ex) {
			// A missing bean or a bean of the wrong type becomes a configuration error. This
			// happens outside the later try, so it is not wrapped again.
			throw new InvalidConfigurationException(
					"Distributed store configuration error: "
							+ ExceptionUtil.getMessageFromException(ex), ex);
		} catch (BeanNotOfRequiredTypeException ex) {
			throw new InvalidConfigurationException(
					"Distributed store configuration error: "
							+ ExceptionUtil.getMessageFromException(ex), ex);
		} catch (BeansException ex) {
			throw SpringUtil.transformSpringException("Distributed MemoryStore",
					ex);
		}
		
		try {
			int initialMinClusterMembers = 0; 
			String configDetail = "";
			
			configDetail = 
					" with clusterName '" + f.getClusterName() + "'"
							+ " and backupCopies " + f.getBackupCopies()
							+ " and initialMinClusterSize "
							+ f.getInitialMinClusterSize();
			// A factory value of 0 means no waiting at all.
			initialMinClusterMembers = f.getInitialMinClusterSize();
			
			LOGGER.info("Preparing Distributed MemoryStore '" + storeName
					+ "'" + configDetail);

			ClassLoader defCL = Thread.currentThread().getContextClassLoader();
			try {
				// The factory's class loader stays in place through creation, init and the cluster
				// wait; the outer finally restores the caller's loader.
				Thread.currentThread().setContextClassLoader(
						f.getClass().getClassLoader());
				
				AbstractStore s = f.createStore();
				action = "initialized";
				// Cleared only after the wait returns, so any exception from init, schema-table
				// creation or the wait, including AbortDueToShutdownException, closes the store.
				boolean failed = true;
				try {
					
					s.init();
					action = "initialized (due to createTable error)";
					
					if(f.getEnforceRaldemexSchema()) {
						// The identity check keeps a store instance that is already registered
						// from getting a second schema table.
						if(!schemaTables.containsKey(s)) {
							String[] schemaNames = new String[] {"tableName", "schemaString"};
							String[] schemaTypes = new String[] {"string", "string"};
							
							AbstractTable tableOfSchemas = s.createTable("__raldemex_internal_table_schemas", schemaTypes, schemaNames);
							if(tableOfSchemas == null) {
								// The null result surfaces to the caller as a RuntimeException
								// carrying the "createTable error" phase text.
								throw new RuntimeException("Distributed MemoryStore '" + storeName + "' returned null from createTable");
							}
							schemaTables.put(s,  tableOfSchemas); 
						}
					}
					
					// May throw AbortDueToShutdownException if we're shutting down
					action = "initialized (during initialMinClusterSize wait)";
					waitForInitialMinClusterSize(s, storeName, initialMinClusterMembers);
					failed = false;
				} finally {
					// A failed close is only logged, so the original exception still propagates.
					try {
						if (failed)
							s.close();
					} catch(Exception e) {
						// Just catch, if we catch this and ignore there's nothing to worry about - we've already reached a failed state anyway
						LOGGER.warn("Failed to close distributed MemoryStore '"+storeName+"' (after error during createStore): ", e);
					}
				}
				
				LOGGER.info("Successfully prepared Distributed MemoryStore '"
						+ storeName + "'");
				
				return s;
			} finally {
				Thread.currentThread().setContextClassLoader(defCL);
			}
		} catch (AbortDueToShutdownException e) {
			// Pass straight through
			throw e;
		} catch (DistMemStoreProviderException e) {
			// A provider message that already names the store is used as it stands. Otherwise it
			// is prefixed, for example "Distributed MemoryStore 'S1' could not be initialized:
			// msg".
			String m = e.getMessage();
			if ((m != null) && (m.contains(storeName))) {
				throw new InvalidConfigurationException(m, e);
			}
			throw new InvalidConfigurationException(
					"Distributed MemoryStore '" + storeName
							+ "' could not be "+action+": " + m, e);
		} catch (Exception e) {
			// Any other failure is wrapped unchecked, with the phase and the cause's toString.
			throw new RuntimeException("Distributed MemoryStore '" + storeName
					+ "' could not be "+action+": " + e.toString(), e);
		}
	}
	
	/**
	 * Stores without a schema table skip the check. Otherwise the first call for a name records
	 * schemaStr under that name through putIfAbsent. A later call with an identical string passes,
	 * and one with a different string throws before the store's createTable runs.
	 */
	public AbstractTable createTable(AbstractStore store, String tableName, final String[] schemaTypes, final String[] schemaNames, final String schemaStr) throws Exception {
		AbstractTable tableOfSchemas = schemaTables.get(store);
		if(tableOfSchemas == null) {
			LOGGER.debug("Schema checking is disabled for " + store + "." + tableName);
		} else {
			RowValue rowValue = new RowValue();

			rowValue.setString(0, schemaStr);

			// A non-null result is the row already recorded for tableName; null means this call
			// inserted it.
			rowValue = tableOfSchemas.putIfAbsent(tableName, rowValue);

			if(rowValue != null && !schemaStr.equals(rowValue.getString(0))) {
				throw new TableSchemaMismatchException("Cannot prepare distributed table \"" + tableName + "\" because it was previously prepared with a different schema; existing schema fields are: " + rowValue.getString(0) + " but schema fields in this prepare operation are: " + schemaStr);
			}
		}
		
		
		return store.createTable(tableName, schemaTypes, schemaNames);
	}

	/**
	 * Re-enables a store that was previously shut down.
	 */
	public void reopenStore() {
		// Lets a later cluster wait proceed instead of aborting at once.
		synchronized(lock) {
			shuttingDown = false;
		}
	}
	
	/**
	 * The first call made when a store is closing.
	 */
	public void preCloseStore() {
		synchronized(lock) {
			LOGGER.debug("Distributed MemoryStore: pre closing");
			shuttingDown = true;
			// Wakes every thread in waitForInitialMinClusterSize so it sees the flag and aborts.
			lock.notifyAll();
		}
	}
	
	/**
	 * Read once from a system property, in seconds, with a default of 45; multiplied by 1000
	 * below, so 45 becomes 45000 ms.
	 */
	private static final int DISTMEMSTORE_CLOSE_TIMEOUT_SECS = Integer.getInteger("com.raldemex.correlator.memstore.DISTMEMSTORE_CLOSE_TIMEOUT_SECS", 45);
	public void closeStore(final AbstractStore store) {
		LOGGER.debug("Distributed MemoryStore: closing "+store.getName());
		// The close runs on a thread named after the store, handed to RaldemexThread.cancelAndJoin
		// with the timeout in milliseconds.
		RaldemexThread.cancelAndJoin(DISTMEMSTORE_CLOSE_TIMEOUT_SECS*1000, true, new RaldemexThread[] {new RaldemexThread("RaldemexMemoryStoreCloser_" + store.getName(), false, true) {
			@Override
			public void call() throws Exception {
				try {
					try {
						// The schema entry goes first, and the finally block still closes the
						// store if the removal throws. Close failures are logged, not rethrown.
						DistMemStoreConfigManager.this.schemaTables.remove(store);
					} finally {
						store.close();
					}
				} catch (Exception e) {
					LOGGER.error("Failed to close Distributed MemoryStore '"+store.getName()+"': "+e.toString()+": ", e);
				}
			}
		}.startThread()});
	}
	
	public void shutdown() {
		// Clean up the configured beans
		try {
			LOGGER.debug("Calling destroy on dist memstore spring context");
			synchronized(lock) {
				// Destroyed under lock so it cannot run during a getBean in createStore. Errors
				// are logged rather than thrown.
				springAppCtx.destroy();
			}
			LOGGER.debug("Done calling destroy on on dist memstore spring context");
		} catch (Exception e) {
			LOGGER.warn("Error shutting down distributed MemoryStore configuration beans: ", e);
		}
	}
}
