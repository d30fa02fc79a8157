/*
 * Holds one named value as a plain mutable bean behind the Parameter interface, with no checks on
 * either field.
 */
package com.galletro.caf.service.mapping;

/**
 * The default implementation of Parameter.
 */
public class DefaultParameter implements Parameter {

	private String name;
	private Object value;

	public String getParameterName() {
		return name;
	}

	public void setParameterName(String name) {
		this.name = name;
	}

	public Object getParameterValue() {
		return value;
	}

	public void setParameterValue(Object value) {
		this.value = value;
	}

	/**
	 * Gives name=value, e.g. "rate=5"; a null field prints as "null".
	 */
	public String toString() {
		return name + "=" + value;
	}
}
