package com.raldemex.event.parser;

/**
 * A named field of an event type, holding values of type T.
 */
public class Field<T> {
	private final String name;
	private final FieldTypes<T> type;

	/**
	 * Fields come from FieldTypes.newField and are compared by identity.
	 */
	Field(String name, FieldTypes<T> type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public FieldTypes<T> getType() {
		return type;
	}
}
