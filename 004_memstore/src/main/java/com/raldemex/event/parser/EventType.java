package com.raldemex.event.parser;

/**
 * An event type: its name and its fields, in declared order.
 */
public class EventType {
	private final String name;
	private final Field<?>[] fields;

	public EventType(String name, Field<?>[] fields) {
		this.name = name;
		// The array is kept and handed out as given, so changing it changes the type's fields.
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public Field<?>[] getFields() {
		return fields;
	}
}
