/*
 * Holds the Ehcache and Terracotta settings for a Store as bean properties and turns them into
 * Store instances. afterPropertiesSet completes the shared Configuration: it sets the cluster name
 * as the Terracotta URL with rejoin on and sets the off-heap limit. It also installs the default
 * cache with its Terracotta and pinning settings, checks the search-attribute options, adjusts
 * library log levels and fills in a default converter. It must run before createStore. createStore
 * builds a CacheManager from a copy of that Configuration, or from ehcacheConfigFile when set, and
 * hands it to Store with the remaining options.
 */
package com.raldemex.correlator.memstore.provider.bigmemory;

import com.raldemex.correlator.memstore.AbstractStore;
import com.raldemex.correlator.memstore.AbstractStoreFactory;
import com.raldemex.correlator.memstore.ConverterConfig;
import com.raldemex.correlator.memstore.DefaultRowKeyValueConverter;
import com.raldemex.correlator.memstore.DistMemStoreProviderException;
import com.raldemex.util.ClassLoaderRegistry;
import com.raldemex.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.MemoryUnit;
import net.sf.ehcache.config.NonstopConfiguration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.config.TerracottaConfiguration;
import net.sf.ehcache.config.TimeoutBehaviorConfiguration;
import net.sf.ehcache.config.generator.ConfigurationUtil;
import net.sf.ehcache.constructs.CacheDecoratorFactory;

/**
 * The factory class for the DM implementation of the Store class.
 *
 */
public class StoreFactory
	   extends AbstractStoreFactory
{
	private static final Logger LOGGER = Logger.getLogger(StoreFactory.class);

	/**
	 * Null means tables are not decorated.
	 */
	private CacheDecoratorFactory cacheDecoratorFactory = null;
	private Properties cacheDecoratorFactoryProperties = null;
	/**
	 * Store-wide default; per-table overrides go in useCompareAndSwapMap, keyed by escaped table
	 * name.
	 */
	private boolean useCompareAndSwap = true;
	private boolean exposeSearchAttributes = false;
	/**
	 * When set, createStore loads the manager from this file and the configuration objects held
	 * here are not used.
	 */
	private String ehcacheConfigFile = null;
	private Map<String, Boolean> useCompareAndSwapMap
	  = new HashMap<String, Boolean>();
	private Set<String> exposeSearchAttributesSet 
	  = new HashSet<String>();
	/**
	 * Set by any accessor of the configuration objects, off-heap size, pinning or decorator
	 * settings, even a getter; used only to log a warning when ehcacheConfigFile is also set.
	 */
	private boolean directPropertiesAccessed = false;
	/**
	 * Pinning store name added to the default cache; null adds no pinning.
	 */
	private String pinning = "inCache";
	
	private Configuration configuration = new Configuration();
	private CacheConfiguration cacheConfiguration 
	  = new CacheConfiguration();

	private TerracottaConfiguration terracottaConfiguration 
	  = new TerracottaConfiguration();

	private ConverterConfig<Object, Object> converterConfig 
	  = new ConverterConfig<Object, Object>();

	public ConverterConfig<Object, Object> getConverterConfig()
	{
		return converterConfig;
	}

	public void 
	setConverterConfig(ConverterConfig<Object, Object> converterConfig)
	{
		this.converterConfig = converterConfig;
	}
	
	public StoreFactory()
	{
		// Calls the base setter directly because this class's override never forwards to it.
		super.setRowChangedOldValueRequired(false);
		// On a nonstop timeout, reads are served from local data and writes throw.
		terracottaConfiguration.nonstop(new NonstopConfiguration()
		    .timeoutBehavior(new TimeoutBehaviorConfiguration()
		    .type("localReadsAndExceptionOnWrite")));
	}

	@Override
	public void setRowChangedOldValueRequired(boolean oldValueRequired) {
		// Only false is accepted, and it changes nothing since the constructor already recorded
		// false in the base class.
		if (oldValueRequired)
			throw new IllegalArgumentException("BigMemory does not currently support providing oldValues in listeners");
	}
	
	public AbstractStore createStore() throws DistMemStoreProviderException
	{
		CacheManager cacheManager;
		// Each call builds a new CacheManager, which the returned Store owns and shuts down on
		// close.
		if (null == ehcacheConfigFile)
			cacheManager = new CacheManager(cloneConfiguration(configuration));
		else
			cacheManager = new CacheManager(ehcacheConfigFile);
		
		return new com.raldemex.correlator
			.memstore.provider.bigmemory.Store(getStoreName(), 
					 cacheManager, useCompareAndSwap,
					 useCompareAndSwapMap, cacheDecoratorFactory, 
					 cacheDecoratorFactoryProperties,
					 exposeSearchAttributes,
					 exposeSearchAttributesSet,
					 this.converterConfig);
	}
	
	/**
	 * Generates the configuration text and parses it back, giving the CacheManager its own
	 * Configuration object, separate from the one this factory keeps.
	 */
	private Configuration cloneConfiguration(Configuration configuration)
	{
		// Copy the configuration by writing it out as text and parsing it back
		final String configStr 
		  = ConfigurationUtil
		    .generateCacheManagerConfigurationText(configuration);
		return ConfigurationFactory.parseConfiguration
		  (new BufferedInputStream
		    (new ByteArrayInputStream(configStr.getBytes(StandardCharsets.UTF_8))));
	}

	
	public Configuration getConfiguration()		 { directPropertiesAccessed = true; return configuration; }
	public void setConfiguration(Configuration c)   { directPropertiesAccessed = true; configuration = c; }
	public CacheConfiguration getCacheConfiguration()  { directPropertiesAccessed = true; return cacheConfiguration; }
	public void setCacheConfiguration(CacheConfiguration c) { directPropertiesAccessed = true; cacheConfiguration = c; }
	public TerracottaConfiguration getTerracottaConfiguration()  { directPropertiesAccessed = true; return terracottaConfiguration; }
	public void setTerracottaConfiguration(TerracottaConfiguration c) { directPropertiesAccessed = true; terracottaConfiguration = c; }
	
	/**
	 * In megabytes; the default 16 * 1024 gives 16384 MB, and any value of 0 or less leaves the
	 * off-heap limit unset.
	 */
	private long maxMBLocalOffHeap = 16 * 1024;
	public void setMaxMBLocalOffHeap(long v) { directPropertiesAccessed = true; this.maxMBLocalOffHeap  = v; }
	public long getMaxMBLocalOffHeap() { directPropertiesAccessed = true; return maxMBLocalOffHeap ; }
	
	public void setUseCompareAndSwap(boolean b) { useCompareAndSwap = b; }
	public boolean getUseCompareAndSwap() { return useCompareAndSwap; }

	public void setExposeSearchAttributes(boolean b) { exposeSearchAttributes = b; }
	public boolean getExposeSearchAttributes() { return exposeSearchAttributes; }

	public void setEhcacheConfigFile(String c) { ehcacheConfigFile = c; }
	public String getEhcacheConfigFile() { return ehcacheConfigFile; }

	public Map<String, Boolean> getUseCompareAndSwapMap()
	{
		return useCompareAndSwapMap;
	}
	public void setUseCompareAndSwapMap(Map<String, Boolean> map)
	{
		useCompareAndSwapMap = map;
	}
	
	public Set<String> getExposeSearchAttributesSet()
	{
		return exposeSearchAttributesSet;
	}
	public void setExposeSearchAttributesSet(Set<String> set)
	{
		exposeSearchAttributesSet = set;
	}

	public void setCacheDecoratorFactory(CacheDecoratorFactory cdf)
	{
		directPropertiesAccessed = true;
		cacheDecoratorFactory = cdf;
	}
	public CacheDecoratorFactory getCacheDecoratorFactory()
	{
		directPropertiesAccessed = true;
		return cacheDecoratorFactory;
	}

	public void setCacheDecoratorFactoryProperties(Properties p)
	{
		directPropertiesAccessed = true;
		cacheDecoratorFactoryProperties = p;
	}
	public Properties getCacheDecoratorFactoryProperties()
	{
		directPropertiesAccessed = true;
		return cacheDecoratorFactoryProperties;
	}
	

	public void setPinning(String p) {directPropertiesAccessed = true; pinning = p; }
	public String getPinning() {directPropertiesAccessed = true; return pinning; }

	@Override
	public void afterPropertiesSet()
	        throws Exception
	{
		super.afterPropertiesSet();
		
		// The cluster name serves as the Terracotta URL; rejoin lets the client reconnect after
		// leaving the cluster.
		configuration.terracotta(new TerracottaClientConfiguration()
		                .url(getClusterName()).rejoin(true));
		
		if (maxMBLocalOffHeap > 0)
			configuration.maxBytesLocalOffHeap(maxMBLocalOffHeap, MemoryUnit.MEGABYTES);
		
		cacheConfiguration.terracotta(terracottaConfiguration);
		
		// Listing attributes without turning the feature on is rejected as a configuration error.
		if( false == exposeSearchAttributes
				&& 0 != exposeSearchAttributesSet.size() )
			throw new DistMemStoreProviderException(
			    "exposeSearchAttributesSet members may only "
			    + "be set if exposeSeachAttributes is true");

		configuration.defaultCache(cacheConfiguration);
		
		if (pinning != null)
			cacheConfiguration.addPinning(new PinningConfiguration().store(pinning));
		
		// Only a warning is logged; the file still takes precedence in createStore.
		if (directPropertiesAccessed && ehcacheConfigFile != null)
			LOGGER.warn("Note that use of the ehcacheConfigFile property will override configuration, " +
					"cacheConfiguration, terracottaConfiguration, maxEntriesLocalHeap, maxEntriesLocalOffHeap " +
					"or pinning configuration properties");
		
		// Set log level on store components according to configuration
		if(getLogLevel() != null){
			// The same threshold is applied to the Ehcache and Terracotta logger hierarchies.
			Logger.getLogger("net.sf.ehcache").setThreshold(getLogLevel());
			Logger.getLogger("com.terracotta").setThreshold(getLogLevel());
			Logger.getLogger("com.terracottatech").setThreshold(getLogLevel());
			Logger.getLogger("org.terracotta").setThreshold(getLogLevel());
			Logger.getLogger("com.tc").setThreshold(getLogLevel());
		}
		ClassLoaderRegistry.put(getStoreName(), this.getClass().getClassLoader());
		
		// A default supplied before this point is kept.
		if (converterConfig.getDefault() == null)
			converterConfig.setDefault(new DefaultRowKeyValueConverter());
	}

}
