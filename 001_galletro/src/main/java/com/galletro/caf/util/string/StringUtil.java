package com.galletro.caf.util.string;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Turns mapped values into text: XML nodes as their serialized XML, other objects by toString.
 */
public class StringUtil {

	/**
	 * @return the value as text: a DOM element or document as XML without declaration, other
	 *         nodes as their text content, null as null
	 */
	public String objectToString(Object value) {
		if (value instanceof Node) {
			Node node = (Node) value;
			// A document's text content is null, so documents are serialized together with
			// elements.
			if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_NODE) {
				return node.getTextContent();
			}
			try {
				// A new identity transformer per call, since Transformer instances must not be
				// shared across threads.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter writer = new StringWriter();
				transformer.transform(new DOMSource(node), new StreamResult(writer));
				return writer.toString();
			} catch (TransformerException e) {
				// Unchecked, with the location of the failure in the message.
				throw new IllegalArgumentException(e.getMessageAndLocation(), e);
			}
		}
		return value == null ? null : value.toString();
	}

	/**
	 * @return the value as text for a log message, "null" for null
	 */
	public String getStringMessage(Object value) {
		return String.valueOf(objectToString(value));
	}
}
