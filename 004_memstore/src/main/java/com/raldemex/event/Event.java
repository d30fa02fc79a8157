package com.raldemex.event;

import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;

import java.util.HashMap;
import java.util.Map;

/**
 * An event of a given type, built by setting its fields, and sent as text.
 */
public class Event {
	private final EventType type;
	/**
	 * Field does not override equals or hashCode, so a value is found only under the same Field
	 * instance that the type declares.
	 */
	private final Map<Field<?>, Object> values = new HashMap<Field<?>, Object>();

	public Event(EventType type) {
		this.type = type;
	}

	/** Sets a field's value; returns this event for chaining. */
	public <T> Event setField(Field<T> field, T value) {
		values.put(field, value);
		return this;
	}

	/**
	 * The event as text: the type name, then the field values in the order the type declares
	 * them, in parentheses; an unset field is written as its type's default,
	 * e.g. <code>a.B(1,"x",[])</code>.
	 */
	public String getText() {
		StringBuilder sb = new StringBuilder(type.getName()).append('(');
		Field<?>[] fields = type.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) sb.append(',');
			// Only the type's fields are written, so a value set for another field never appears.
			sb.append(format(fields[i]));
		}
		return sb.append(')').toString();
	}

	@SuppressWarnings("unchecked")
	private <T> String format(Field<T> field) {
		// The cast holds because setField stores only a T for a Field<T>. An unset field reads
		// null here, and format writes the default for it.
		return field.getType().format((T) values.get(field));
	}
}
