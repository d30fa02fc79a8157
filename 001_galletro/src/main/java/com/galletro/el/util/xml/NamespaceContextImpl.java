package com.galletro.el.util.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceResolver;

/**
 * The namespace prefixes of XPath expressions: xml, xs, xsi and fn, and those of the given map
 * (namespace URI by prefix). A map entry under the prefix "" is only what getURIForPrefix gives for
 * "" when the default is asked for; it does not set the default element namespace, so unprefixed
 * element names in an expression stay in no namespace, and namespaced elements need a prefix.
 */
public class NamespaceContextImpl implements NamespaceResolver {

	private final Map<String, String> namespaces = new HashMap<String, String>();

	public NamespaceContextImpl() {
		// The four built-in prefixes go in first, so the map given to the other constructor is
		// applied on top of them.
		namespaces.put("xml", XMLConstants.XML_NS_URI);
		namespaces.put("xs", NamespaceConstant.SCHEMA);
		namespaces.put("xsi", NamespaceConstant.SCHEMA_INSTANCE);
		namespaces.put("fn", NamespaceConstant.FN);
	}

	public NamespaceContextImpl(Map<String, String> nameSpaces) {
		this();
		// Runs after the built-ins, so a map entry under xml, xs, xsi or fn replaces that built-in
		// URI.
		namespaces.putAll(nameSpaces);
	}

	public String getURIForPrefix(String prefix, boolean useDefault) {
		// For "" the result is never null: without useDefault, or without a "" entry, it is "" (no
		// namespace).
		if (prefix.length() == 0) {
			String uri = useDefault ? namespaces.get("") : null;
			return uri == null ? "" : uri;
		}
		// An unknown prefix gives null.
		return namespaces.get(prefix);
	}

	public Iterator<String> iteratePrefixes() {
		// Includes "" when the given map has an entry under it.
		return namespaces.keySet().iterator();
	}
}
