package com.raldemex.correlator.memstore.notifications;

import com.raldemex.correlator.memstore.RowKeyValueConverter;
import com.raldemex.correlator.memstore.RowValue;
import com.raldemex.event.Event;
import com.raldemex.event.parser.FieldTypes;
import com.raldemex.util.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Notifications of changes in the memory store
 */
public abstract class RowChangedSubscriptionManager {
	private static final Logger LOGGER = Logger.getLogger(RowChangedSubscriptionManager.class);

	/**
	 * Must not acquire a provider lock with the
	 * lock (since we hold that during callbacks which
	 * acquire the provider lock).
	 */
	private final Object dataLock = new Object() {};

	// subscription ids keyed by contextId:
	private final Map<Long, Set<Long>> subscriptions = new HashMap<Long, Set<Long>>();

	/**
	 * Must acquire this lock before adding
	 * or removing EntryNotifications.
	 */
	private final Object addRemoveSubscriptionsLock = new Object() {};
	/**
	 * Copied into every event sent from this table.
	 */
	private final String storeName;
	private final String tableName;

	/**
	 * Column types in schema order; they set both the order and the conversion of values in each
	 * event.
	 */
	private final String[] schemaTypes;
	/**
	 * Changed only while addRemoveSubscriptionsLock is held.
	 */
	private boolean listenerAdded = false;
	private boolean isShutdown = false;

	public abstract void addRowChangedListener();
	public abstract void removeRowChangedListener();

	/** Construct for the specified table.
	 * @param storeName
	 * @param tableName
	 * @param schemaTypes
	 */
	public RowChangedSubscriptionManager(String storeName, String tableName, String[] schemaTypes) {
		this.storeName = storeName;
		this.tableName = tableName;
		this.schemaTypes = schemaTypes;
	}

	/**
	 * A repeated id for the same context is logged and ignored, so the count of subscriptions
	 * stays the same.
	 */
	public final void addSubscription(long contextId, long subscriptionId) {

		// At this point we need to lock the
		// addRemoveSubscriptionsLock
		// because we modify the listeners and
		// dataLock to keep the two in sync
		synchronized (addRemoveSubscriptionsLock) {

			// Released before the provider is called, so a callback that needs dataLock cannot
			// deadlock against this thread.
			synchronized (dataLock) {
				if (this.isShutdown) {
					return;
				}
				Set<Long> subscriptionIds = this.subscriptions.get(contextId);

				if(subscriptionIds == null) {
					subscriptionIds = new HashSet<Long>();
					subscriptions.put(contextId, subscriptionIds);
				}

				final boolean added = subscriptionIds.add(subscriptionId);
				if (!added) {
					LOGGER.warn("Distributed MemoryStore had unexpected request to add table wide subscription for context that already has a subscription with the same id: " +
							"context=" + contextId + ", subscriptionId=" + subscriptionId);
				} else {
					LOGGER.debug("Incrementing ref count of existing subscription");
				}
			}

			// then start an EntryNotification
			// to process mutations and push
			// them out to correlator if necessary.
			if(listenerAdded) {
				LOGGER.debug("Appending to existing EntryNotificationCallback");
			} else {
				assert !Thread.holdsLock(dataLock) : "Must never invoke provider code while holding dataLock, since in the callback we acquire the dataLock while provider locks are potentially held";

				LOGGER.debug("Creating EntryNotificationCallback");
				// Set the flag only after the call returns, so a failing add leaves the listener
				// marked as absent.
				this.addRowChangedListener();
				this.listenerAdded = true;
			}

			// a shutdown may have happened while the listener was being added
			synchronized (dataLock) {
				if(!isShutdown) {
					return;
				}
			}

			safelyRemoveListener();
		}
	}

	/**
	 * Throws IllegalArgumentException for an unknown context or id; the listener is removed only
	 * once no context remains.
	 */
	public final void removeSubscription(long contextId, long subscriptionId) {
		// At this point we need to lock the
		// addRemoveSubscriptionsLock
		// because we modify the listeners and
		// dataLock to keep the two in sync
		synchronized (addRemoveSubscriptionsLock) {

			synchronized (dataLock) {
				if (this.isShutdown) {
					return;
				}

				Set<Long> subscriptionIds = this.subscriptions.get(contextId);

				if(subscriptionIds == null || !subscriptionIds.contains(subscriptionId)) {
					throw new IllegalArgumentException(
							"The subscriptionId does not exist for this Table");
				}

				// A context entry is dropped once its last id goes, so an empty map means no
				// subscribers at all.
				subscriptionIds.remove(subscriptionId);
				if (subscriptionIds.isEmpty()) {
					subscriptions.remove(contextId);
				}
				if (!subscriptions.isEmpty()) {
					return;
				}
			}

			safelyRemoveListener();
		}
	}

	/**
	 * Must not be holding dataLock when calling this,
	 * since we call removeRowChangedListener.
	 */
	private void safelyRemoveListener() {
		// The lock below is reentrant, so callers that already hold it may call this.
		assert !Thread.holdsLock(dataLock) : "dataLock can be acquired from 3rd party provider callback with provider locks held, so must not hold it while calling back into the provider";
		synchronized (addRemoveSubscriptionsLock) {
			if(!listenerAdded) {
				return;
			}

			LOGGER.debug("Closing EntryNotificationCallback");

			// Cleared before the provider call, so a throwing remove is not retried.
			listenerAdded = false;

			this.removeRowChangedListener();
		}
	}

 	/** Called by the MemoryStore when an entry changes.
	 * Note that this method assumes no lock is currently held that would prevent calling into the memory store.
	 * @param <K>
	 * @param <V>
	 * @param rowChangedType  type of change (insert, remove, update)
	 * @param keyObject
	 * @param oldValue
	 * @param newValue
	 * @param valueConverter
	 */
	public <K, V> void fireRowChanged(RowChangedType rowChangedType, K keyObject, V oldValue, V newValue, final RowKeyValueConverter<K, V> valueConverter) {
		assert keyObject != null;

		RowValue oldRValue = null;
		RowValue newRValue = null;
		// Old values apply only to REMOVE and UPDATE, new values only to INSERT and UPDATE;
		// anything else is ignored.
		if(oldValue != null && (rowChangedType == RowChangedType.REMOVE || rowChangedType == RowChangedType.UPDATE)) {
			oldRValue = valueConverter.toRowValue(oldValue);
		}
		if(newValue != null && (rowChangedType == RowChangedType.INSERT || rowChangedType == RowChangedType.UPDATE)) {
			newRValue = valueConverter.toRowValue(newValue);
		}

		this.fireRowChanged(rowChangedType, valueConverter.toStringKey(keyObject), oldRValue, newRValue);

	}

	/** Called by the MemoryStore when an entry changes.
	 * Note that this method assumes no lock is currently held that would prevent calling into the memory store.
	 */
	public void fireRowChanged(final RowChangedType rowChangedType, final String key, final RowValue oldValue, final RowValue newValue) {
		assert key != null;
		// Holding this lock while dataLock is taken below could form a cycle with provider locks.
		assert !Thread.holdsLock(addRemoveSubscriptionsLock) : "Must not hold or acquire this lock from 3rd party provider callback code, as 3rd party code might hold locks that would cause a cycle";

		if (LOGGER.debugEnabled()) {
			LOGGER.debug("Distributed MemoryStore fireRowChanged called for " + rowChangedType + ": " + tableName + "." + key + " - " + oldValue + " -> " + newValue);
		}

		final Event evt = new Event(NotificationTypes.EVENT_ROW_CHANGED)
				.setField(NotificationTypes.FIELD_ROW_CHANGED_TYPE, rowChangedType.getConstantValue())
				.setField(NotificationTypes.FIELD_STORE, storeName)
				.setField(NotificationTypes.FIELD_TABLE, tableName)
				.setField(NotificationTypes.FIELD_KEY, key);
		// A value that cannot be converted drops this notification only; nothing is sent and no
		// error reaches the provider.
		try {
			if(oldValue != null && (rowChangedType == RowChangedType.REMOVE || rowChangedType == RowChangedType.UPDATE)) {
				evt.setField(NotificationTypes.FIELD_OLD_FIELD_VALUES, this.valueToStringSequence(oldValue));
			}
			if(newValue != null && (rowChangedType == RowChangedType.INSERT || rowChangedType == RowChangedType.UPDATE)) {
				evt.setField(NotificationTypes.FIELD_NEW_FIELD_VALUES, this.valueToStringSequence(newValue));
			}
		} catch (Exception ex) {
			LOGGER.errorWithDebugStackTrace(
			"Distributed MemoryStore '" + storeName + "' failed to process value for " + rowChangedType + " notification event '" + tableName + "." + key + "': ", ex);
			return;
		}

		sendEvent(evt.getText());

		LOGGER.debug("Distributed MemoryStore fireRowChanged done");
	}

	/** Indicate that some notifications were not sent. */
	public void fireMissedRowChanges() {
		Event evt = new Event(NotificationTypes.ROWCHANGES_MISSED)
				.setField(NotificationTypes.FIELD_STORE, storeName)
				.setField(NotificationTypes.FIELD_TABLE, tableName);

		sendEvent(evt.getText());

		LOGGER.debug("Distributed MemoryStore fireMissedRowChanges done");

	}

	/** To avoid deadlock, should not be inside a lock that can also be acquired by 3rd party
	 * provider code, such as the event processing callback.
	 * @param eventText
	 */
	private void sendEvent(String eventText) {
		assert !Thread.holdsLock(addRemoveSubscriptionsLock) : "Must not hold or acquire this lock since 3rd party provider code might hold locks that would cause a cycle";

		// Sending while dataLock is held keeps the set of contexts stable, so a removed subscriber
		// gets nothing once removal returns.
		synchronized(dataLock) {
			if(isShutdown) {
				LOGGER.debug("Discarding notification as listener has been closed: " + eventText);
				return;
			}

			// One copy of the event goes to each subscribed context, whatever its number of
			// subscription ids.
			for (long contextId : subscriptions.keySet()) {
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("Sending notification: contextId=" + contextId + ", event=" + eventText);
				}
				CorrelatorInterface.sendEventTo(eventText, contextId);
			}
		}
	}


	/**
	 * Shutdown, removing listeners and clearing listener list.
	 */
	public void shutdown() {

		synchronized(dataLock) {
			if(this.isShutdown) {
				return;
			}
			LOGGER.debug("Table SubscriptionManager shutting down");
			// Flag and clear under dataLock, so that sends in progress finish first and later ones
			// are discarded.
			this.isShutdown = true;

			subscriptions.clear();
		}

		// Runs after dataLock is released because removing the listener calls into the provider.
		synchronized(addRemoveSubscriptionsLock) {
			safelyRemoveListener();
		}

		LOGGER.debug("Table SubscriptionManager shutdown done");

	}

	/**
	 * Values are read per type in order, for example the schema integer, string, integer reads
	 * getInteger(0), getString(0), getInteger(1).
	 */
	private <K, V> List<String> valueToStringSequence(final RowValue value) {
		if (value == null) {
			// The value should never be null here - the store returns a valid
			// value for the key - if it returns null that is an error.
			throw new IllegalArgumentException(
					"Distributed MemoryStore provider did not provide the value of this key in the row changed notification");
		}

		// These are used to keep track of which index we are up to for each type
		// eg integerIndex is the next Integer column index to pull an integer
		// out of
		int booleanIndex = 0;
		int integerIndex = 0;
		int stringIndex = 0;
		int floatIndex = 0;
		int decimalIndex = 0;

		final List<String> result = new ArrayList<String>();

		if(LOGGER.debugEnabled()) {
			LOGGER.debug("valueToStringSequence: converting from " + value + " with schema type: " + Arrays.toString(schemaTypes));
		}

		for (String fieldType : schemaTypes) {

			if (FieldTypes.INTEGER.getName().equals(fieldType)) {
				final long intVal = value.getInteger(integerIndex++);
				result.add(FieldTypes.INTEGER.format(Long.valueOf(intVal)));
			}
			else if	(FieldTypes.FLOAT.getName().equals(fieldType)) {
				final double floatVal = value.getFloat(floatIndex++);
				result.add(FieldTypes.FLOAT.format((Double.valueOf(floatVal))));
			}
			else if (FieldTypes.BOOLEAN.getName().equals(fieldType)) {
				final boolean boolVal = value.getBoolean(booleanIndex++);

				result.add(FieldTypes.BOOLEAN.format(Boolean.valueOf(boolVal)));
			} else if (FieldTypes.STRING.getName().equals(fieldType)) {
				final String stringVal = value.getString(stringIndex++);
				result.add(stringVal);
			} else if (FieldTypes.DECIMAL.getName().equals(fieldType)) {
				final Number decimalVal = value.getDecimal(decimalIndex++);
				result.add(FieldTypes.DECIMAL.format(decimalVal));
			} else {
				// An unknown type ends the conversion, and the notification is dropped by the
				// caller.
				throw new RuntimeException("Unsupported schema field type: '" + fieldType + "'");
			}
		}
		return result;
	}

}
