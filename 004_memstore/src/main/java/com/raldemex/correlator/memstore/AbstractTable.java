package com.raldemex.correlator.memstore;

import com.raldemex.correlator.memstore.notifications.RowChangedSubscriptionManager;

import java.util.Iterator;
import java.util.Map;

/**
 * Instance of a table
 * 
 * Provides access to a (remote) table. All keys are in String form.
 */
public abstract class AbstractTable implements Iterable<Map.Entry<String,RowValue>> {

	/**
	 * Retrieves a RowValue for the specified key
	 * 
	 * @param key string representation of the key
	 * @return the row, or null if no row is found for the key.
	 */
	public abstract RowValue get(String key);

	/**
	 * Clears all stored values
	 */
	public abstract void clear();

	/** Deletes the item with the specified key, or does nothing if no row with this key exists
	 * 
	 * @param key the key
	 * @return the value which was removed (or null if no value was present before)
	 */
	public abstract RowValue remove(String key);

	/**
	 * Deletes the remote row 
	 * 
	 * @param key the key
	 * @param matchingValue the expected value; only deletes the row if it exists AND has an equal value in every field
	 * @return true if this row existed and {@link #equals(Object)} between matchingValue and it's current value was true; and it was deleted. 
	 */
	public abstract boolean remove(String key, RowValue matchingValue);
	/**
	 * Replaces a remote row (does *not* create a row if it did not previously exist)  
	 * 
	 * @param key the key
	 * @param oldValue the expected value; if the row exists and <code>expected.equals(rowCurrentValue)</code>, this row is replaced 
	 * @param newValue the value to update with if the oldValue matches the current value still
	 * @return true if the row has been replaced with the new value (if false this row may not have existed)
	 */
	public abstract boolean replace(String key, RowValue oldValue, RowValue newValue);

	/**
	 * Creates a remote row if an equivalently-keyed row does not already exist. If it already exists, the existing row is unchanged and returned.  
	 * 
	 * @param key the key
	 * @param value the value to use if no value is currently present
	 * @return the currently associated value or null if no value was previously present (and <code>value</code> is now stored)
	 */
	public abstract RowValue putIfAbsent(String key, RowValue value);

	

	/**
	 * Unconditionally stores the value; not supported unless overridden by the provider.
	 * @param key
	 * @param value
	 */
	public void put(String key, RowValue value) {
		throw new UnsupportedOperationException("Unconditional put is not supported by this provider.");
	}

	
	/**
	 * 
	 * @param key the string key
	 * @return true if this key exists. If it turns out to no longer be present by the time you try to read it, a null value may be observed 
	 */
	public abstract boolean containsKey(String key);

	/**
	 * @return current size -- if other clients are using this store then this value may not be accurate (immediately after returning).
	 */
	public abstract int size();

	/**
	 * Implements iterator over the available remote rows. Note that rows may be added and removed from the table while the iterator is in
	 * use. Note that the iterator may not support <code>mutation</code> operations
	 */
	@Override
	public abstract Iterator<Map.Entry<String, RowValue>> iterator();
	
	
	
	/**
	 * Null means the provider has no row change notifications; subclasses that support them
	 * override this.
	 */
	public RowChangedSubscriptionManager getRowChangedSubscriptionManager() {
		return null;
	}
	
	/** Releases (closes) this table handle, closing all subscriptions. */
	public void close() {
		// Tables without a subscription manager have nothing to release.
		if (getRowChangedSubscriptionManager()!=null) {
			getRowChangedSubscriptionManager().shutdown();
		}
	}
	
	private final void subscribeRowChanged(long ctxId, long subscriptionId) {
		if (getRowChangedSubscriptionManager()!=null) {
			getRowChangedSubscriptionManager().addSubscription(ctxId, subscriptionId);
		} else {
			// Providers returning null from getRowChangedSubscriptionManager reject subscriptions
			// here.
			throw new UnsupportedOperationException("Subscriptions to row notifications are not supported by this provider");
		}
	}
	
	private final void unsubscribe(long ctxId, long subscriptionId) {
		if (getRowChangedSubscriptionManager()!=null) {
			getRowChangedSubscriptionManager().removeSubscription(ctxId, subscriptionId);
		} else {
			throw new UnsupportedOperationException("Subscriptions to row notifications are not supported by this provider");
		}
	}
	
	
}
