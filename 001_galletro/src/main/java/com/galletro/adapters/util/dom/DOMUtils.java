package com.galletro.adapters.util.dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM helpers for reading mapping files.
 */
public class DOMUtils {

	private static final String XMLNS = "xmlns";

	/**
	 * @return the direct child elements with that namespace and local name, in document order;
	 *         a new list the caller may change
	 */
	public static List<Element> getChildrenWithName(Element parent, String namespaceURI, String localName) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Needs a namespace-aware DOM, since otherwise getLocalName is null and nothing
			// matches. An element in no namespace has a null URI, so it never matches here.
			if (n instanceof Element && localName.equals(n.getLocalName())
					&& namespaceURI.equals(n.getNamespaceURI())) {
				children.add((Element) n);
			}
		}
		return children;
	}

	/**
	 * @return the direct child elements with that local name in any namespace, in document order
	 */
	public static List<Element> getChildrenWithName(Element parent, String localName) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Matches on the local name only, so a:item and b:item are both returned.
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				children.add((Element) n);
			}
		}
		return children;
	}

	/**
	 * @return the first direct child element with that namespace and local name, or null
	 */
	public static Element getFirstChildWithName(Element parent, String namespaceURI, String localName) {
		List<Element> children = getChildrenWithName(parent, namespaceURI, localName);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * @return the value of the attribute, or null when the element does not have it
	 */
	public static String getAttribute(Element element, String name) {
		// hasAttribute comes first because getAttribute gives "" for a missing attribute, which
		// cannot be told apart from an empty one.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * @return the attributes of the element by qualified name
	 */
	public static Map<String, String> getAttributes(Element element) {
		// Keyed by qualified name such as "xmlns:p"; the attribute order is not kept.
		Map<String, String> attributes = new HashMap<String, String>();
		NamedNodeMap nodeMap = element.getAttributes();
		for (int i = 0; i < nodeMap.getLength(); i++) {
			Attr attr = (Attr) nodeMap.item(i);
			attributes.put(attr.getName(), attr.getValue());
		}
		return attributes;
	}

	/**
	 * Picks the namespace declarations out of attributes by qualified name: "xmlns:p" gives prefix
	 * "p" and "xmlns" gives the default prefix "".
	 * 
	 * @return namespace URIs by prefix
	 */
	public static Map<String, String> getNamespaceDefinitions(Map<String, String> attributes) {
		Map<String, String> namespaces = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			String name = entry.getKey();
			if (name.equals(XMLNS)) {
				namespaces.put("", entry.getValue());
			} else if (name.startsWith(XMLNS + ":")) {
				// For example, "xmlns:soap" gives the prefix "soap".
				namespaces.put(name.substring(XMLNS.length() + 1), entry.getValue());
			}
		}
		return namespaces;
	}
}
