package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.util.MappingConstants;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.el.ELContext;
import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is an ELResolver that converts a List of XML Nodes into a key-value Map. For each
 * Node, the text of the child element named by the property "XmlNodeNameForKey" becomes the key
 * and the text of the child element named by the property "XmlNodeNameForValue" becomes the
 * value. These properties are read from the java.util.Properties object available in the
 * MappingContext.
 * 
 */

public class ChildElementMapELResolver extends BaseELResolver {

	private static final Logger LOG = Logger
			.getLogger(ChildElementMapELResolver.class);

	/**
	 * Property name, matched case-insensitively, that turns a list of Nodes into a key-value map.
	 */
	public final String ChildElement = "ChildElementMap";

	/**
	 * Names of the entries in the mapping Properties that hold the child element names to read for
	 * each key and each value.
	 */
	public final String XmlNodeNameForKey = "XmlNodeNameForKey";
	public final String XmlNodeNameForValue = "XmlNodeNameForValue";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galletro.el.expression.BaseELResolver#isResolvable(java.lang.Object)
	 */
	protected boolean isResolvable(Object base) {
		return false;
	}

	/**
	 * Retrieves the value from the supplied base.
	 * 
	 * @param context
	 *            The context of this evaluation
	 * @param base
	 *            List of XML Node objects
	 * @param property
	 *            The name of the element to map out
	 * @return result The Map of key-value entries.
	 */
	public Object getValue(ELContext context, Object base, Object property) {

		Object result = null;

		if (LOG.debugEnabled()) {
			String[] args = { property == null ? null : property.toString(),
					base == null ? null : base.toString() };
			LOG.debug(MessageFormatter.formatMessage(null, "MAP010", args,
					MappingConstants.MAP_MESSAGES));
		}

		if (base != null && property instanceof String) {

			// Currently supporting ChildElementMap to work for the List of Nodes only,
			// considering each value to be a simple String literal.

			List<?> nodeList = null;
			// Only a List base is supported. A single Node base leaves nodeList null and the
			// property unresolved.
			if (base instanceof List) {
				nodeList = (List<?>) base;
			} else if (base instanceof Node) {
			}

			String propertyString = (String) property;

			if (nodeList != null && ChildElement.equalsIgnoreCase(propertyString)) {
				MappingContext mappingCtx = (MappingContext) context
						.getContext(MappingContext.class);
				// Assumes the MappingContext and its Properties are both present. If either is
				// missing, this throws a NullPointerException.
				Properties properties = (Properties) mappingCtx.getObject(Properties.class);

				String keyNameStr = properties.getProperty(XmlNodeNameForKey);
				String valueNameStr = properties
						.getProperty(XmlNodeNameForValue);

				// LinkedHashMap keeps the entries in list order. A repeated key keeps its first
				// position but takes the last value.
				Map<String, String> attributeMap = new LinkedHashMap<String, String>();

				for (Object obj : nodeList) {
					// Entries that are not Nodes are skipped silently.
					if (obj instanceof Node) {
						Node nodeObj = (Node) obj;
						getElementMap(nodeObj, attributeMap, keyNameStr, valueNameStr);
					}
				}
				result = attributeMap;
				context.setPropertyResolved(true);
			}
		}

		return result;
	}

	public void setValue(ELContext context, Object base, Object property, Object value) {

		return;// Setting values is not supported
	}

	/**
	 * Adds a key-value pair taken from the child elements of a particular XML Node. The child
	 * element names have to match the names provided for key and value respectively.
	 * 
	 * @param value
	 *            XML Node value used to search.
	 * @param attributeMap
	 *            Map the key-value pair is added to
	 * @param keyNameStr
	 *            Properties.getProperty("XmlNodeNameForKey")
	 * @param valueNameStr
	 *            Properties.getProperty("XmlNodeNameForValue")
	 * 
	*/
	protected void getElementMap(Node value, Map<String, String> attributeMap,
			String keyNameStr, String valueNameStr) {

		NodeList nodeList = value.getChildNodes();
		int len = nodeList.getLength();

		String xmlKeyVal = null, xmlValueVal = null;
		for (int i = 0; i < len; i++) {

			Node nodei = nodeList.item(i);
			String nodeName = nodei.getLocalName();
			String namespace = nodei.getNamespaceURI();
			// TODO: No support yet for namespaces, only the local name is matched.
			if (nodeName != null) {
				// If a child element is repeated, the last occurrence wins. A child cannot serve
				// as the value when its name equals the key name, because the key branch is tested
				// first.
				if (nodeName.equals(keyNameStr)) {
					xmlKeyVal = nodei.getTextContent();
				} else if ((nodeName.equals(valueNameStr))) {
					xmlValueVal = nodei.getTextContent();
				}
			}
		}
		// Nodes that lack either child add no entry, so the map can have fewer entries than the
		// list.
		if (xmlKeyVal != null && xmlValueVal != null) {
			attributeMap.put(xmlKeyVal, xmlValueVal);
		}

	}

	/**
	 * Returns a qualified name associated with the node name passed in.
	 * 
	 * @param elementName
	 *            a String object containing the name of interest
	 * @return qname a QName object associated with the String passed in
	*/
	private QName getQName(String elementName) {
		return QName.valueOf(elementName);
	}
}
