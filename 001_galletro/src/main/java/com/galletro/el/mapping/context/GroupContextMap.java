package com.galletro.el.mapping.context;

import com.galletro.el.mapping.context.impl.GroupContextImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The group contexts of one run of a complex rule, by name.
 */
public class GroupContextMap {

	/**
	 * A linked map, so toString lists groups in insertion order. Adding a name again replaces its
	 * value and keeps its first position.
	 */
	private final Map<String, GroupContextImpl> groupContexts = new LinkedHashMap<String, GroupContextImpl>();

	public void addGroupContext(String name, GroupContextImpl groupContext) {
		groupContexts.put(name, groupContext);
	}

	/**
	 * @return the group context of that name, or null
	 */
	public GroupContextImpl getGroupContext(String name) {
		return groupContexts.get(name);
	}

	public String toString() {
		return groupContexts.values().toString();
	}
}
