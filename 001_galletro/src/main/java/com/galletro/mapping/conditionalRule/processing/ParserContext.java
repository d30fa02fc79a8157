package com.galletro.mapping.conditionalRule.processing;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects by key for parsing a rule set, such as the MappingContext (under MappingContext.class)
 * that its rules and conditions are parsed with.
 */
public class ParserContext {

	private final Map<Object, Object> objects = new HashMap<Object, Object>();

	/**
	 * Keys compare by equals; adding under a key that is already present replaces its value, and a
	 * missing key gives null.
	 */
	public void addObject(Object key, Object value) {
		objects.put(key, value);
	}

	public Object getObject(Object key) {
		return objects.get(key);
	}
}
