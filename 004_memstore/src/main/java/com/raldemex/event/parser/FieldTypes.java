package com.raldemex.event.parser;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

/**
 * The field types of events and MemoryStore schemas, with their names and the text form of their
 * values.
 */
public final class FieldTypes<T> {
	public static final FieldTypes<String> STRING = new FieldTypes<String>("string", String.class, "", null);
	public static final FieldTypes<Long> INTEGER = new FieldTypes<Long>("integer", Long.class, 0L, null);
	public static final FieldTypes<Double> FLOAT = new FieldTypes<Double>("float", Double.class, 0.0, null);
	public static final FieldTypes<Boolean> BOOLEAN = new FieldTypes<Boolean>("boolean", Boolean.class, false, null);
	/**
	 * Values are typed as Number, so setField accepts any Number, while getTypeClass reports
	 * BigDecimal.
	 */
	public static final FieldTypes<Number> DECIMAL = new FieldTypes<Number>("decimal", BigDecimal.class, BigDecimal.ZERO, null);

	/** The type of a sequence of elementType values, e.g. sequence&lt;string&gt;. */
	public static <E> FieldTypes<List<E>> sequence(FieldTypes<E> elementType) {
		// The name nests, e.g. sequence<sequence<string>>. The default is an empty list, and the
		// class is the raw List.
		return new FieldTypes<List<E>>("sequence<" + elementType.getName() + ">", List.class,
				Collections.<E>emptyList(), elementType);
	}

	private final String name;
	private final Class<?> typeClass;
	private final T defaultValue;
	/** Null unless this is a sequence type. */
	private final FieldTypes<?> elementType;

	private FieldTypes(String name, Class<?> typeClass, T defaultValue, FieldTypes<?> elementType) {
		this.name = name;
		this.typeClass = typeClass;
		this.defaultValue = defaultValue;
		this.elementType = elementType;
	}

	public String getName() {
		return name;
	}

	/** The Java class of this type's values. */
	public Class<?> getTypeClass() {
		return typeClass;
	}

	public Field<T> newField(String fieldName) {
		return new Field<T>(fieldName, this);
	}

	/**
	 * The value as event text: strings quoted with \" and \\ escaped, sequences in [ ], null as the
	 * type's default; e.g. ["a","1"].
	 */
	@SuppressWarnings("unchecked")
	public String format(T value) {
		// Null becomes the default, so an unset string prints "", an integer 0 and a sequence [].
		if (value == null) value = defaultValue;
		if (elementType != null) {
			StringBuilder sb = new StringBuilder("[");
			// Each element goes through the element type, so a null element is printed as that
			// type's default.
			for (Object e : (List<?>) value) {
				// Any length above 1 means an element follows the "[", so a comma goes before
				// every element but the first.
				if (sb.length() > 1) sb.append(',');
				sb.append(((FieldTypes<Object>) elementType).format(e));
			}
			return sb.append(']').toString();
		}
		if (value instanceof String) {
			// Backslashes are escaped before quotes; in the other order, the backslash added for a
			// quote would be doubled. For example, a"b\ becomes "a\"b\\".
			return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		}
		// Numbers and booleans print through toString, e.g. 5, 1.5, true. A BigDecimal can print
		// in exponent form, e.g. 1E+3.
		return value.toString();
	}
}
