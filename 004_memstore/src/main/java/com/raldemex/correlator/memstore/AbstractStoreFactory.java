package com.raldemex.correlator.memstore;

import com.raldemex.exceptions.InvalidConfigurationException;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.util.Locale;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Interface for new MemoryStore providers.
 */
public abstract class AbstractStoreFactory implements InitializingBean, DisposableBean, BeanNameAware {
	private static final Logger LOGGER = Logger
			.getLogger(AbstractStoreFactory.class);

	public abstract AbstractStore createStore() throws DistMemStoreProviderException; 
	
	
	/**
	 * Called once this store has finished configuring
	 * (the bean's properties have been set using setters)
	 */
	public void afterPropertiesSet() throws Exception {
		// A null or empty clusterName is rejected at configuration time.
		if (StringUtil.isEmptyString(getClusterName())) { throw new InvalidConfigurationException(
				"Distributed MemoryStore '" + getStoreName()
						+ "' has no clusterName - this is a required property"); }
		// Zero is accepted and means no backup copy; only negative counts are rejected, whatever
		// the message says.
		if (getBackupCopies() < 0) { throw new InvalidConfigurationException(
				"Distributed MemoryStore '" + getStoreName() + "' has an invalid backupCount " + getBackupCopies() + " - must be more than 0"); }
	}

	/** Called when shutting down, or when manually creating and destroying */
	public void destroy() throws Exception {

	}

	private String storeName;

	public final String getStoreName() {
		return storeName;
	}

	/**
	 * {@inheritDoc}
	 * Called by configuration framework automatically
	 */
	public final void setBeanName(String name) {
		// The store name is the bean name, so it is null until the framework calls this.
		this.storeName = name;
	}

	private String providerLogLevel;

	/**
	 * Returns clusterName
	 * @see #setClusterName(String)
	 */
	public String getClusterName() {
		return clusterName;
	}

	/**
	 * clusterName (string, required): The logical name of the cluster to which this store is going to connect to.
	 */
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	private String clusterName;

	/**
	 * Returns logLevel in upper case, or null if not specified
	 * @see #setLogLevel(String)
	 */
	public String getLogLevel() {
		// Null or empty gives null; otherwise upper-cased with Locale.US so a language setting
		// cannot change the letters, e.g. "debug" becomes "DEBUG".
		return StringUtil.isEmptyString(providerLogLevel)?null:(providerLogLevel.toUpperCase(Locale.US));
	}

	/**
	 * logLevel (string): the logging level of the provider, for example <tt>INFO</tt>, <tt>TRACE</tt>, <tt>DEBUG</tt>, <tt>WARN</tt> or <tt>ERROR</tt>.
	 */
	public void setLogLevel(String providerLogLevel) {
		this.providerLogLevel = providerLogLevel;
	}

	private int backupCopies = 1;

	/**
	 * Returns backupCopies
	 * @see #setBackupCopies(int)
	 */
	public int getBackupCopies() {
		return backupCopies;
	}

	/**
	 * backupCopies (int): the number of backup copies of the data to keep. 
	 * Defaults to 1. When <tt>backupCopies = 0</tt> there is no backup copy.
	 */
	public void setBackupCopies(int backupCopies) {
		this.backupCopies = backupCopies;
	}

	private int initialMinClusterSize = 1;

	/**
	 * Returns initialMinClusterSize
	 * @see #setInitialMinClusterSize(int)
	 */
	public int getInitialMinClusterSize() {
		return this.initialMinClusterSize;
	}

	/**
	 * initialMinClusterSize (int, default 1): the minimum cluster size (number of correlators) that should have joined 
	 * the distributed store at system start up.
	 */
	public void setInitialMinClusterSize(int initialMinClusterSize) {
		this.initialMinClusterSize = initialMinClusterSize;
	}

	private boolean rowChangedOldValueRequired = true;

	/**
	 * Used to indicate whether the old values will be populated in the oldValue variables of a RowChanged event.  
	 * By default, this value is true and old values will be populated.
	 */
	public void setRowChangedOldValueRequired(boolean oldValueRequired) {
		rowChangedOldValueRequired = oldValueRequired;
	}

	public boolean getRowChangedOldValueRequired() {
		return rowChangedOldValueRequired;
	}


	private boolean enforceRaldemexSchema = true;

	/**
	 * @see #setEnforceRaldemexSchema(boolean)
	 */
	public boolean getEnforceRaldemexSchema() {
		return enforceRaldemexSchema;
	}
	/** Used to indicate whether the Raldemex schema will be enforced on the values
	 * inserted into the data grid.  By default, this value is true.
	 */
	public void setEnforceRaldemexSchema(boolean enforceRaldemexSchema) {
		this.enforceRaldemexSchema = enforceRaldemexSchema;
	}
	
	/** For implementations to use to set up system properties if no properties have been pre-set.
	 * <p>
	 * Does nothing if the value is null; logs a warning if the property is already set to a different value.
	 * @param providerSystemPropertyName
	 * @param value
	 */
	public void initializeProviderSystemProperty(final String providerSystemPropertyName, final String value) {
		// A property that is already set is never overwritten; an equal value is silently
		// accepted, a different one only logged.
		if (value==null) return;
		String requester = "Distributed MemoryStore '" + getStoreName()+"'";
		final String current = System.getProperty(providerSystemPropertyName);
		if (current!=null) {
			if (!current.equals(value)) {
				LOGGER.warn(requester + " cannot set system property "+providerSystemPropertyName+"=\""+value+"\""
						+ " as it was already set to \""+current+"\"");
			}
		} else {
			LOGGER.info(requester + " is setting system property "+providerSystemPropertyName+"=\""+value+"\"");
			// This sets a JVM-wide property, visible to every store in the process.
			System.setProperty(providerSystemPropertyName, value);
		}
	}
}
