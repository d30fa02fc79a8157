package com.raldemex.correlator.memstore.provider.bigmemory;

import com.raldemex.correlator.memstore.AbstractTable;
import com.raldemex.correlator.memstore.RowKeyValueConverter;
import com.raldemex.correlator.memstore.RowValue;
import com.raldemex.correlator.memstore.notifications.RowChangedSubscriptionManager;
import com.raldemex.correlator.memstore.notifications.RowChangedType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.TerracottaCacheEventReplication;

/**
 * Maps Ehcache onto the MemStore interfaces.
 */
public class Table extends AbstractTable
{
	/**
	 * The batch size can be set with the system property BIGMEMORY_ITERATOR_SIZE. A value of zero
	 * or less makes every batch empty, so iteration yields nothing.
	 */
	private final static int BIGMEMORY_ITERATOR_SIZE = Integer.getInteger("BIGMEMORY_ITERATOR_SIZE", 20);
	private Ehcache ehcache;
	private final boolean useCompareAndSwap;
	private final RowKeyValueConverter<Object,Object> rowKeyValueConverter;
	private final RowChangedSubscriptionManager rowChangedSubscriptionManager;
	
	/**
	 * Creates a new table
	 * 
	 * @param ehc	       The ehcache to use for this table.
	 * @param useCompareAndSwap Whether to use the store's implementation of compare and swap.
	 * @param rowKeyValueConverter Creates keys and converts to values.
	 */
	public Table(String storeName, String tableName, String[] schemaTypes, Ehcache ehc, boolean useCompareAndSwap, RowKeyValueConverter<Object,Object> rowKeyValueConverter)
	{
		this.ehcache = ehc;
		this.useCompareAndSwap = useCompareAndSwap;
		this.rowKeyValueConverter = rowKeyValueConverter;
		
		this.rowChangedSubscriptionManager = new RowChangedSubscriptionManager(storeName, tableName, schemaTypes)
		{
			CacheEventListener listener = null;
			CacheEventListener replicationListener = null;
			@Override
			public void addRowChangedListener() {
				// The replication listener is registered before the row listener and unregistered
				// after it, so the row listener is never active without it.
				replicationListener = new TerracottaCacheEventReplication();
				ehcache.getCacheEventNotificationService().registerListener(replicationListener);
				listener = new Listener(this);
				ehcache.getCacheEventNotificationService().registerListener(listener);
			}
			
			@Override
			public void removeRowChangedListener() {
					ehcache.getCacheEventNotificationService().unregisterListener(listener);
					ehcache.getCacheEventNotificationService().unregisterListener(replicationListener);
			}
		};
	}
	
	/**
	 * Our cache event listener which fires when ehcache notices something and passes the change on to the row changed subscription manager.
	 */
	public class Listener implements CacheEventListener
	{
		RowChangedSubscriptionManager mgr;
		public Listener(RowChangedSubscriptionManager mgr) { this.mgr = mgr; }
		
		public Object clone() { return new Listener(mgr); };

		public void dispose() {}

		public void notifyElementEvicted(Ehcache cache, Element element)
		{
			mgr.fireRowChanged(RowChangedType.REMOVE, element.getObjectKey(), element.getObjectValue(), null, rowKeyValueConverter); 
		}

		public void notifyElementRemoved(Ehcache cache, Element element)
		{
			// The entry is only passed on when a value is present. A removal event with a null
			// value fires no REMOVE notification.
			if (element.getObjectValue() != null) { // check we have something to pass.
				mgr.fireRowChanged(RowChangedType.REMOVE, element.getObjectKey(), element.getObjectValue(), null, rowKeyValueConverter); 
			}
		}
		
		public void notifyElementExpired(Ehcache cache, Element element) 
		{
			mgr.fireRowChanged(RowChangedType.REMOVE, element.getObjectKey(), element.getObjectValue(), null, rowKeyValueConverter); 
		}

		public void notifyElementPut(Ehcache cache, Element element)
		{
			mgr.fireRowChanged(RowChangedType.INSERT, element.getObjectKey(), null, element.getObjectValue(), rowKeyValueConverter); 
		}

		public void notifyElementUpdated(Ehcache cache, Element element)
		{
			mgr.fireRowChanged(RowChangedType.UPDATE, element.getObjectKey(), null, element.getObjectValue(), rowKeyValueConverter); 
		}

		public void notifyRemoveAll(Ehcache cache)
		{
		}
		
	}
	
	@Override
	public RowChangedSubscriptionManager getRowChangedSubscriptionManager() {
		return rowChangedSubscriptionManager;
	}
	
	@Override
	public RowValue get(String key)
	{
		return convertToRowValue(ehcache.get(rowKeyValueConverter.fromStringKey(key)));
	}

	@Override
	public void clear()
	{
		// Each key is removed one at a time, so every removal can raise its own removed event.
		// notifyRemoveAll does nothing.
		for (Object k : ehcache.getKeys()) {
			ehcache.remove(k);
		}
	}

	@Override
	public RowValue remove(String key)
	{
		// The RowValue returned here is a new empty one, not the removed row. A null return means
		// nothing was removed under the key.
		if (ehcache.remove(rowKeyValueConverter.fromStringKey(key))) return new RowValue();
		return null;
	}

	@Override
	public boolean remove(String key, RowValue value)
	{
		// Without compare and swap the expected value is ignored. Any value under the key is
		// removed and the call always returns true.
		if (useCompareAndSwap) {
			return ehcache.removeElement(convertToElement(key, value));
		}
		else {
			ehcache.remove(rowKeyValueConverter.fromStringKey(key));
			return true;
		}
	}

	@Override
	public boolean replace(String key, RowValue oldValue, RowValue newValue)
	{
		// Without compare and swap oldValue is ignored. The new value is put unconditionally and
		// the call always returns true.
		if (useCompareAndSwap) {
			return ehcache.replace(convertToElement(key, oldValue), convertToElement(key, newValue));
		}
		else {
			ehcache.put(convertToElement(key, newValue));
			return true;
		}
	}

	@Override
	public RowValue putIfAbsent(String key, RowValue value)
	{
		// Without compare and swap this overwrites any existing row and always returns null, as if
		// the key had been absent.
		if (useCompareAndSwap) {
			return convertToRowValue(ehcache.putIfAbsent(convertToElement(key, value)));
		}
		else {
			ehcache.put(convertToElement(key, value));
			return null;
		}
	}

	@Override
	public void put(String key, RowValue value)
	{
		ehcache.put(convertToElement(key, value));
	}

	@Override
	public boolean containsKey(String key)
	{
		return ehcache.isKeyInCache(rowKeyValueConverter.fromStringKey(key));
	}

	@Override
	public int size()
	{
		// The cache reports a long size, and this cast to int wraps for counts above
		// Integer.MAX_VALUE.
		return (int)ehcache.getSize();
	}

	@Override
	public Iterator<Map.Entry<String, RowValue>> iterator()
	{
		return new IteratorAdapter(ehcache.getKeys().iterator());
	}
	
	private Element convertToElement(String key, RowValue rv)
	{
		return new Element(rowKeyValueConverter.fromStringKey(key),rowKeyValueConverter.fromRowValue(rv));
	}

	private RowValue convertToRowValue(Element o)
	{
		if(o == null)
			return null;
		// The value comes from Element.getObjectValue, so the converter works on the stored
		// object, not on the Element.
		return rowKeyValueConverter.toRowValue(o.getObjectValue());
	}
	
	/**
	 * Adapts the EHCache iterator to use RowValues.
	 * Calls getAll on the underlying Ehcache whenever we need to fetch a new batch of data.
	 */
	public class IteratorAdapter implements Iterator<Map.Entry<String, RowValue>>
	{
		private Iterator<Object> keys;
		private Iterator<Map.Entry<Object, Element>> sourceIt;
		private Object currentKey;

		public IteratorAdapter(Iterator<Object> keyData) {
			this.keys = keyData;
			updateIterData();
		}
		/**
		 * Fetches up to BIGMEMORY_ITERATOR_SIZE keys and loads their elements with one getAll
		 * call. With the default of 20 and 45 keys, the fetches hold 20, 20 and 5 keys, and a
		 * final fetch over an empty key list ends the iteration.
		 * @return whether any key was taken
		 */
		private boolean updateIterData() {
			List<Object> subList = new ArrayList<Object>();
			for (int count = 0; count < BIGMEMORY_ITERATOR_SIZE && keys.hasNext(); count++) {
				subList.add(keys.next());
			}
			// getAll maps a key whose row was removed after getKeys to null; such keys are dropped.
			Map<Object, Element> batch = ehcache.getAll(subList);
			batch.values().removeAll(Collections.singleton(null));
			sourceIt = batch.entrySet().iterator();
			return !subList.isEmpty();
		}
		/**
		 * A batch can come back empty while keys remain, for example when every key in it was
		 * removed after getKeys. Then the next batch is fetched, until one has rows or no keys
		 * remain.
		 */
		public boolean hasNext() {
			while (!sourceIt.hasNext() && updateIterData());
			return sourceIt.hasNext();
		}
		public Map.Entry<String, RowValue> next() {
			final Map.Entry<Object, Element> mapEntry = sourceIt.next();
			currentKey = mapEntry.getKey();

			return new Map.Entry<String, RowValue>() {

				public boolean equals(Object o) {
					if (o instanceof Map.Entry<?,?>) {
						@SuppressWarnings("unchecked")
						Map.Entry<String, RowValue> otherEntry = (Map.Entry<String,RowValue>)o;
						return otherEntry.getKey().equals(getKey())
						      && otherEntry.getValue().equals(getValue());
					} else {
						return false;
					}
				}

				public String getKey() {
					return rowKeyValueConverter.toStringKey(mapEntry.getKey());
				}

				public RowValue getValue() {
					return convertToRowValue(mapEntry.getValue());
				}

				// The value hash is combined with the hash of the string key, which equals compares.
				public int hashCode() {
					return getValue().hashCode() ^ getKey().hashCode();
				}

				public RowValue setValue(RowValue v) {
					throw new UnsupportedOperationException("Cannot mutate via iterator"); 
				}
				
			};
		}
		/**
		 * Removes the row last returned by next from the batch map and from the cache.
		 */
		public void remove() {
			sourceIt.remove();
			ehcache.remove(currentKey);
		}
	}
}
