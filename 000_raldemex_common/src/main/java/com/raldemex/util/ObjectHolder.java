package com.raldemex.util;

/**
 * A mutable holder for one object, e.g. for a value set from an anonymous class.
 */
public class ObjectHolder<T> {
	/**
	 * Public and mutable, so that code in an anonymous class can hand a value back.
	 */
	public T object;
}
