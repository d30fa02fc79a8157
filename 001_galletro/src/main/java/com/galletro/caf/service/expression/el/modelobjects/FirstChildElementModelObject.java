package com.galletro.caf.service.expression.el.modelobjects;

/**
 * Wraps the base of a "FirstChildElement" or "FirstChildElementText" step, so that the next
 * property names the child element to return, as a Node or as its text. It is not a
 * ChildElementModelObject, so the ChildElement resolver leaves it alone.
 */
public class FirstChildElementModelObject {

	private final Object element;
	/**
	 * Fixed at construction, so one wrapper always gives either Nodes or text.
	 */
	private final boolean returnText;

	public FirstChildElementModelObject(Object element) {
		// Without the flag, the child is returned as a Node, not as its text.
		this(element, false);
	}

	public FirstChildElementModelObject(Object element, boolean returnText) {
		this.element = element;
		this.returnText = returnText;
	}

	/**
	 * @return the wrapped base: a Node, a List of Nodes or any other object
	 */
	public Object getElement() {
		return element;
	}

	/**
	 * @return true when the text content of the child is wanted instead of the child Node
	 */
	public boolean returnText() {
		return returnText;
	}
}
