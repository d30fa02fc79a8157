/*
 * Adapts an Ehcache/Terracotta CacheManager to the AbstractStore interface. Each table becomes a
 * cache whose name has characters unusable in cache names escaped. The cache may be decorated, and
 * it is wrapped in a Table with a per-table compare-and-swap flag and converter. When search
 * attributes are exposed, createSearchable registers attributes for the allowed string, integer,
 * float and boolean columns. The nested extractors read each column back from the RowValue stored
 * in an Element, addressed by its position among columns of the same type. Cluster topology events
 * become member-count notifications through clusterChange.
 */
package com.raldemex.correlator.memstore.provider.bigmemory;

import com.raldemex.correlator.memstore.AbstractStore;
import com.raldemex.correlator.memstore.AbstractTable;
import com.raldemex.correlator.memstore.ConverterConfig;
import com.raldemex.correlator.memstore.DistMemStoreProviderException;
import com.raldemex.correlator.memstore.RowValue;
import com.raldemex.event.parser.FieldTypes;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.ObjectExistsException;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterTopologyListener;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.constructs.CacheDecoratorFactory;
import net.sf.ehcache.search.attribute.AttributeExtractor;

/**
 * The DM implementation of the Store.
 *
 */
public class Store
       extends AbstractStore
{

	/**
	 * Owned by this store: close shuts it down.
	 */
	private CacheManager cacheManager;

	/**
	 * Store-wide compare-and-swap default; entries in useCompareAndSwapMap override it per table.
	 */
	private final boolean useCompareAndSwap;

	/**
	 * May be null; keys are escaped table names as createTable computes them, not the names
	 * callers pass.
	 */
	private final Map<String, Boolean> useCompareAndSwapMap;

	/**
	 * Optional; when null, tables use the undecorated cache.
	 */
	private final CacheDecoratorFactory cacheDecoratorFactory;

	/**
	 * Used only as defaults for the per-table Properties handed to the decorator factory, so
	 * createTable never modifies it.
	 */
	private final Properties cacheDecoratorFactoryProperties;

	/**
	 * When false, new caches get no search attributes and exposeSearchAttributesSet is not
	 * consulted.
	 */
	private final boolean exposeSearchAttributes;

	/**
	 * Null or empty means every supported column is exposed; otherwise entries take the form
	 * escapedTableName.column.
	 */
	private final Set<String> exposeSearchAttributesSet;

	/**
	 * Converters are looked up by the unescaped table name.
	 */
	private final ConverterConfig<Object, Object> converterConfig;

	/**
	 * Base of the extractors named in the search attributes built by createSearchable; Ehcache
	 * constructs each one with the Properties parsed from that attribute's idx=N string.
	 */
	public static abstract class BaseExtractor
	       implements AttributeExtractor
	{
		protected final int idx;
		public BaseExtractor(Properties p)
		{
			// Integer.parseInt throws NumberFormatException if the idx property is absent or not a
			// number.
			idx = Integer.parseInt(p.getProperty("idx"));
		}

		private static final long serialVersionUID = 1;
		/**
		 * The attribute name is ignored because each attribute gets its own extractor instance, so
		 * idx alone picks the column; the element value must be a RowValue.
		 */
		public Object attributeFor(Element e, String name)
		{

			RowValue rv = (RowValue)e.getObjectValue();
			return get(rv);
		}
		
		// Subclassed by generic and specific extractors to get
		// the value we want from the RowValue.
		public abstract Object get(RowValue r);
	}

	/**
	 * Reads the idx-th string column, counting only string columns; the integer, float and boolean
	 * extractors follow the same rule for their own type.
	 */
	public static class StringExtractor
	       extends BaseExtractor
	{
		public static final long serialVersionUID = 21424353453245L;
		public StringExtractor(Properties p) { super(p); }
		@Override
		public Object get(RowValue r) { return r.getString(idx); }
	}
	public static class IntegerExtractor
	       extends BaseExtractor
	{
		public static final long serialVersionUID = 21424353453246L;
		public IntegerExtractor(Properties p) { super(p); }
		@Override
		public Object get(RowValue r) { return r.getInteger(idx); }
	}
	public static class FloatExtractor
	       extends BaseExtractor
	{
		public static final long serialVersionUID = 21424353453247L;
		public FloatExtractor(Properties p) { super(p); }
		@Override
		public Object get(RowValue r) { return r.getFloat(idx); }
	}
	public static class BooleanExtractor
	       extends BaseExtractor
	{
		public static final long serialVersionUID = 21424353453248L;
		public BooleanExtractor(Properties p) { super(p); }
		@Override
		public Object get(RowValue r) { return r.getBoolean(idx); }
	}
	public static class DecimalExtractor
	       extends BaseExtractor
	{
		public static final long serialVersionUID = 21424353453249L;
		public DecimalExtractor(Properties p) { super(p); }
		@Override
		public Object get(RowValue r) 
		{
			Number n = r.getDecimal(idx);
			if(n instanceof Double)
				return n;
			else
				return new BigDecimal ((Double)n);
		}
	}

	/**
	 * Creates a new Store instance for the Raldemex DMStore distribution
	 * model.  
	 *
	 * @param name  the store name as used within Raldemex 
	 * @param cm  DM Cache Manager instance
	 * @param useCompareAndSwap  true if compare and swap should always
	 *                           be used unless overridden on a per table
	 *                           basis.
	 * @param converterConfig  the ConverterConfiguration instance
	 *                         to use to convert Raldemex data into 
	 *                         the format used in DM.
	 */
	public Store (String name, CacheManager cm, boolean useCompareAndSwap,
	    Map<String, Boolean> useCompareAndSwapMap, 
	    CacheDecoratorFactory cacheDecoratorFactory,
	    Properties cacheDecoratorFactoryProperties,
	    boolean exposeSearchAttributes, 
	    Set<String> exposeSearchAttributesSet,
	    ConverterConfig<Object, Object> converterConfig)
	{

		super(name);
		
		cacheManager = cm;
		this.cacheDecoratorFactory = cacheDecoratorFactory;
		this.cacheDecoratorFactoryProperties = cacheDecoratorFactoryProperties;
		this.useCompareAndSwap = useCompareAndSwap;
		this.useCompareAndSwapMap = useCompareAndSwapMap;
		this.exposeSearchAttributes = exposeSearchAttributes; 
		this.exposeSearchAttributesSet = exposeSearchAttributesSet;
		this.converterConfig = converterConfig;

		// Every topology event, a rejoin included, recomputes the member count through
		// clusterChange; the listener is registered before the first count below.
		cacheManager.getCluster(ClusterScheme.TERRACOTTA)
		                .addTopologyListener( new ClusterTopologyListener()
		{
			public void clusterOffline(ClusterNode node) { clusterChange(); }
			public void clusterOnline(ClusterNode node) { clusterChange(); }
			public void clusterRejoined(
			    ClusterNode oldNode, ClusterNode newNode) { clusterChange(); }
			public void nodeJoined(ClusterNode node) { clusterChange(); }
			public void nodeLeft(ClusterNode node) { clusterChange(); }
			
		});
		// Announces zero members first, then the count actually reported by the cluster.
		fireClusterMembersChanged(0, "Joining cluster");
		clusterChange();
	}

	/**
	 * Reports the current Terracotta node count and the node set's string form, e.g. two nodes
	 * give 2 together with the printed set.
	 */
	private void clusterChange()
	{
		CacheCluster cluster 
		= cacheManager.getCluster(ClusterScheme.TERRACOTTA);
		fireClusterMembersChanged(cluster.getNodes().size(), 
		                          cluster.getNodes().toString());
	}
	
	public void init()
	{
	}

	@Override
	public void close()
	{
		// Shutting down the manager disposes the caches it holds, so no table of this store stays
		// usable afterwards.
		cacheManager.shutdown();
		super.close();
	}

	/**
	 * Decides whether a column becomes a search attribute. Example: table a.b with column c checks
	 * for a&#46;b.c, because tablePrefix is built from the escaped name.
	 */
	private boolean isAttribute(String name, String tablePrefix)
	{
		if (null == exposeSearchAttributesSet 
				|| 0 == exposeSearchAttributesSet.size())
			return true;
		return exposeSearchAttributesSet.contains(tablePrefix+name);
	}

	public AbstractTable createTable(String tableName, String[] types, String[] names)
		   throws DistMemStoreProviderException
	{
		// Kept for the Table and the converter lookup; the escaped form is used only for the
		// cache, its configuration, the decorator and the compare-and-swap map.
		String unescapedTableName = tableName;
		
		// Escape characters that are not usable in cache names
		tableName = tableName.replace("&", "&amp;");
		tableName = tableName.replace("*", "&#42;");
		tableName = tableName.replace("\"", "&quot;");
		tableName = tableName.replace(".", "&#46;");
		tableName = tableName.replace("?", "&#63;");
		tableName = tableName.replace(":", "&#58;");
		tableName = tableName.replace("=", "&#61;");

		// Starts from a clone so the default cache configuration itself is not renamed or given
		// searchables.
		CacheConfiguration cc 
		  = cacheManager.getConfiguration().getDefaultCacheConfiguration().clone();

		Map<String, CacheConfiguration> ccmap = cacheManager.getConfiguration()
		                                    .getCacheConfigurations();
		// A configuration named after the escaped table wins over the default; that object is used
		// as is, not cloned.
		if(ccmap.containsKey(tableName))
			cc = ccmap.get(tableName);
		
		cc.setName(tableName);
		if(exposeSearchAttributes)
		{
			// Dots in the table name are already escaped, so the last dot of the prefix always
			// separates table from column.
			String tablePrefix = tableName + ".";
			cc.addSearchable(createSearchable(tablePrefix,types,names));
		}
		try
		{
			// The existence check and addCache run under the manager's lock so two createTable
			// calls in this store cannot both add the cache; an ObjectExistsException is ignored
			// and the registered cache is used.
			synchronized(cacheManager)
			{
				if(!cacheManager.cacheExists(tableName))
				{
					Cache cache = new Cache(cc);
					cacheManager.addCache(cache);
				}
			}
		}
		catch(ObjectExistsException e){}
		// Fetches whichever cache is registered under the name, whether added just now or already
		// present; an existing cache keeps its own configuration rather than cc.
		Ehcache cache = cacheManager.getEhcache(tableName);
		
		if (cacheDecoratorFactory != null)
		{
			// The shared properties serve only as defaults, so setting tableName here never
			// changes them for other tables.
			Properties props = new Properties (cacheDecoratorFactoryProperties);
			props.setProperty("tableName", tableName);
			cache = cacheDecoratorFactory.createDecoratedEhcache(cache,props);
		}

		// Example: a store-wide true with the map holding false for this escaped name gives false
		// for this table only.
		boolean thisTableUseCaS = useCompareAndSwap;
		if(useCompareAndSwapMap != null 
				&& useCompareAndSwapMap.containsKey(tableName))
		    thisTableUseCaS = useCompareAndSwapMap.get(tableName);


		return registerCloseHandlerForTable(new Table(getName(), 
		                                     unescapedTableName, 
		                                     types, cache, thisTableUseCaS, 
		                    converterConfig.getConverter(unescapedTableName)));
	}

	/**
	 * Each column's idx is its position among columns of the same type: types string, integer,
	 * string for columns a, b, c give a idx 0, b idx 0, c idx 1, matching the per-type getters the
	 * extractors call.
	 */
	private Searchable createSearchable(String tablePrefix, String[] types, String[] names)
	{
		Searchable s = new Searchable();
		int intCount, stringCount, decimalCount, floatCount, boolCount;
		intCount = stringCount = floatCount = boolCount = decimalCount = 0;

		// Stops at the shorter of the two arrays, so unmatched entries are ignored.
		for (int i =0; i < types.length && i < names.length; i++) 
		{
			String name = names[i];
			String type = types[i];

			Class<?> extractorClass;
			Class<?> javaType;
			int idx;
			if ("string".equals(type))
			{
				
				idx = stringCount++;
				extractorClass = StringExtractor.class;
				javaType = FieldTypes.STRING.getTypeClass();
			} 
			else if ("integer".equals(type))
			{
				idx = intCount++;
				extractorClass = IntegerExtractor.class;
				javaType = FieldTypes.INTEGER.getTypeClass();
			}
			else if ("float".equals(type))
			{
				idx = floatCount++;
				extractorClass = FloatExtractor.class;
				javaType = FieldTypes.FLOAT.getTypeClass();
			}
			else if ("boolean".equals(type))
			{
				idx = boolCount++;
				extractorClass = BooleanExtractor.class;
				javaType = FieldTypes.BOOLEAN.getTypeClass();
			}
			else
			{
				// Columns of any other type get no search attribute and advance no counter.
				continue;
			}

			// The counter has already advanced, so a filtered-out column still takes its index and
			// later columns keep their positions.
			if(isAttribute(name,tablePrefix))
			{

			// Ehcache builds the extractor from its class name and splits the property string on ;
			// to supply the idx property.
			s.addSearchAttribute(
					new SearchAttribute()
						.className(extractorClass.getName())
						.type(javaType)
						.properties("idx="+idx)
						.propertySeparator(";")
						.name(name));
			}
		}
		
		return s;
	}

	/**
	 * Asks the cluster on every call rather than keeping a count.
	 */
	public int getTotalClusterMembers()
	{
		return cacheManager.getCluster(ClusterScheme.TERRACOTTA)
		        .getNodes().size();
	}
}
