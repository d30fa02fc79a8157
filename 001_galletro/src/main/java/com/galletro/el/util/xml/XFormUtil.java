package com.galletro.el.util.xml;

import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

import org.w3c.dom.Node;

/**
 * The XPath and XSLT operations of the mapping actions, over XMLUtils, with their results in
 * "dom" or "string" output format.
 */
public class XFormUtil extends XMLUtils {

	/**
	 * @param nameSpaces
	 *            namespace URIs by prefix for the XPath expressions, or null for the default
	 *            prefixes and the per-thread caches
	 * @param repository
	 *            the caches to use with the namespaces, or null for new ones
	 */
	public XFormUtil(Map<String, String> nameSpaces, XFormCacheRepository repository) {
		super(nameSpaces, repository);
	}

	/**
	 * Lets every performXPath overload share one catch that names the expression in the message.
	 */
	private interface XPathCall {
		SequenceExtent<?> compute() throws TransformerException;
	}

	/**
	 * The transformation, writing into the Result that xslt picks from the output format.
	 */
	private interface XsltCall {
		void transform(Result result) throws TransformerException;
	}

	public SequenceExtent<?> performXPath(String data, String xpath) throws MappingActionExecutionException {
		return xpath(xpath, () -> computeXPath(data, xpath));
	}

	public SequenceExtent<?> performXPath(Node data, String xpath) throws MappingActionExecutionException {
		return xpath(xpath, () -> computeXPath(data, xpath));
	}

	public SequenceExtent<?> performXPath(InputStream data, String xpath) throws MappingActionExecutionException {
		return xpath(xpath, () -> computeXPath(data, xpath));
	}

	public SequenceExtent<?> performXPath(byte[] data, String xpath) throws MappingActionExecutionException {
		return xpath(xpath, () -> computeXPath(data, xpath));
	}

	/**
	 * Only TransformerException is wrapped, as EXP_XFORMUTIL_0002 with the expression and Saxon's
	 * message and location; runtime exceptions pass through as they are.
	 */
	private SequenceExtent<?> xpath(String xpath, XPathCall call) throws MappingActionExecutionException {
		try {
			return call.compute();
		} catch (TransformerException e) {
			throw new MappingActionExecutionException(MessageFormatter.formatMessage(null, "EXP_XFORMUTIL_0002",
					new Object[] { xpath, e.getMessageAndLocation() }, MappingConstants.MAP_MESSAGES), e);
		}
	}

	/**
	 * Transforms the XML text with the stylesheet.
	 * 
	 * @param outputFormat
	 *            "dom" for a DOM document, else the output text
	 * @param optimizedForMultiThreaded
	 *            true for a new transformer per call from the cached templates, false for one
	 *            cached transformer used under a lock
	 */
	public Object performXSLTfromURI(String content, String uri, Object outputFormat,
			boolean optimizedForMultiThreaded) throws MappingActionExecutionException {
		// The flag picks the compute method once; both kinds write into the same Result built by
		// xslt.
		return xslt(uri, outputFormat, optimizedForMultiThreaded
				? result -> computeMultiThreadedOptimizedXSLTfromURI(content, uri, result)
				: result -> computeXSLTfromURI(content, uri, result));
	}

	public Object performXSLTfromURI(Node content, String uri, Object outputFormat,
			boolean optimizedForMultiThreaded) throws MappingActionExecutionException {
		return xslt(uri, outputFormat, optimizedForMultiThreaded
				? result -> computeMultiThreadedOptimizedXSLTfromURI(content, uri, result)
				: result -> computeXSLTfromURI(content, uri, result));
	}

	public Object performXSLTfromURI(SAXSource content, String uri, Object outputFormat,
			boolean optimizedForMultiThreaded) throws MappingActionExecutionException {
		return xslt(uri, outputFormat, optimizedForMultiThreaded
				? result -> computeMultiThreadedOptimizedXSLTfromURI(content, uri, result)
				: result -> computeXSLTfromURI(content, uri, result));
	}

	private Object xslt(String uri, Object outputFormat, XsltCall call) throws MappingActionExecutionException {
		try {
			// Only the exact string "dom" gives DOM output; null, "DOM" or any other value gives
			// text.
			if ("dom".equals(outputFormat)) {
				DOMResult result = new DOMResult();
				call.transform(result);
				// The node the transformer built into the empty DOMResult.
				return result.getNode();
			}
			StringWriter writer = new StringWriter();
			// The whole output is held in memory before it is returned.
			call.transform(new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			// The message names the stylesheet URI, not the content.
			throw new MappingActionExecutionException(MessageFormatter.formatMessage(null, "EXP_XFORMUTIL_0004",
					new Object[] { uri, e.getMessageAndLocation() }, MappingConstants.MAP_MESSAGES), e);
		}
	}

	/**
	 * @return a list with a DOM node for each node of the XPath result (the node itself for a
	 *         result over a DOM, a read-only DOM view otherwise) and the text of each atomic value
	 */
	public static Object createDOMFromXPathValue(SequenceExtent<?> xpathValue) {
		// The list follows the order of the XPath result; an empty result gives an empty list.
		List<Object> list = new ArrayList<Object>();
		for (Item<?> item : xpathValue.asIterable()) {
			// Checked before NodeInfo because a DOM wrapper is also a NodeInfo; unwrapping gives
			// back the original node rather than a read-only view.
			if (item instanceof DOMNodeWrapper) {
				list.add(((DOMNodeWrapper) item).getUnderlyingNode());
			} else if (item instanceof NodeInfo) {
				list.add(NodeOverNodeInfo.wrap((NodeInfo) item));
			} else {
				// Atomic values lose their type: the number 42 becomes the text "42".
				list.add(item.getStringValue());
			}
		}
		return list;
	}

	/**
	 * @return the XPath result as text: elements and documents as XML without declaration, other
	 *         items as their string value, one after another
	 */
	public static Object createStringFromXPathValue(SequenceExtent<?> xpathValue)
			throws MappingActionExecutionException {
		StringBuilder text = new StringBuilder();
		try {
			// Built lazily, so a result with no element or document node never creates a
			// transformer; one serializer then serves all items.
			Transformer serializer = null;
			for (Item<?> item : xpathValue.asIterable()) {
				// Attributes, text and other node kinds go in as their string value, not markup:
				// an attribute id="7" gives 7.
				if (item instanceof NodeInfo && (((NodeInfo) item).getNodeKind() == Type.ELEMENT
						|| ((NodeInfo) item).getNodeKind() == Type.DOCUMENT)) {
					if (serializer == null) {
						serializer = new TransformerFactoryImpl().newTransformer();
						serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					}
					StringWriter writer = new StringWriter();
					// Items are joined with no separator: an element <a/> followed by the string
					// "x" gives <a/>x.
					serializer.transform((NodeInfo) item, new StreamResult(writer));
					text.append(writer);
				} else {
					text.append(item.getStringValue());
				}
			}
		} catch (TransformerException e) {
			// The message names no item or expression, only Saxon's message and location.
			throw new MappingActionExecutionException(MessageFormatter.formatMessage(null, "EXP_XFORMUTIL_0006",
					new Object[] { e.getMessageAndLocation() }, MappingConstants.MAP_MESSAGES), e);
		}
		return text.toString();
	}
}
