package com.galletro.el.mapping.context.impl;

/**
 * A named value of a complex rule's "groupcontext" expressions, with the expression it came from.
 */
public class GroupContextImpl {

	private final String name;
	private final Object value;
	private final String expression;

	public GroupContextImpl(String name, Object value, String expression) {
		this.name = name;
		this.value = value;
		this.expression = expression;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The format is name::expression=value, for example "total::${a + b}=3".
	 */
	public String toString() {
		return name + "::" + expression + "=" + value;
	}
}
