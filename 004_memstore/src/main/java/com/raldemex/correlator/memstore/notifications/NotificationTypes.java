/*
 * Defines the fields and the two event types used for row-change notifications. One event reports
 * a single change with its type, store, table, key and old and new column values. The other names
 * only a store and table whose changes were missed.
 */
package com.raldemex.correlator.memstore.notifications;

import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FieldTypes;

import java.util.List;

class NotificationTypes {

	/**
	 * Holds ordinal plus one of the change kind: insert 1, remove 2, update 3.
	 */
	public static final Field<Long> FIELD_ROW_CHANGED_TYPE = FieldTypes.INTEGER.newField("rowChangedType");
	public static final Field<String> FIELD_STORE = FieldTypes.STRING.newField("storeName");
	public static final Field<String> FIELD_TABLE = FieldTypes.STRING.newField("tableName");
	public static final Field<String> FIELD_KEY = FieldTypes.STRING.newField("key");
	/**
	 * Holds one string per schema column, in schema order.
	 */
	public static final Field<List<String>> FIELD_OLD_FIELD_VALUES = FieldTypes.sequence(FieldTypes.STRING).newField("oldFieldValues");
	public static final Field<List<String>> FIELD_NEW_FIELD_VALUES = FieldTypes.sequence(FieldTypes.STRING).newField("newFieldValues");

	public static final EventType EVENT_ROW_CHANGED = new EventType("com.raldemex.memorystore.RowChanged",
			new Field<?>[] {FIELD_ROW_CHANGED_TYPE, FIELD_STORE, FIELD_TABLE, FIELD_KEY, FIELD_OLD_FIELD_VALUES,
			FIELD_NEW_FIELD_VALUES});
	public static final EventType ROWCHANGES_MISSED = new EventType("com.raldemex.memorystore.MissedRowChanges",
			new Field<?>[] {FIELD_STORE, FIELD_TABLE});

}
