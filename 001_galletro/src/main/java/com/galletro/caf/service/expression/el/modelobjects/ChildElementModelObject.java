package com.galletro.caf.service.expression.el.modelobjects;

/**
 * Wraps the base of a "ChildElement" step, so that the next property names the child elements
 * to collect from it.
 */
public class ChildElementModelObject {

	private final Object element;

	/**
	 * Takes any base, null included; nothing is checked here.
	 */
	public ChildElementModelObject(Object element) {
		this.element = element;
	}

	/**
	 * @return the wrapped base: a Node, a List of Nodes or any other object
	 */
	public Object getElement() {
		return element;
	}
}
