package com.galletro.adapters.util.dom;

import com.raldemex.util.Logger;
import com.galletro.caf.util.cache.Cache;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses XML text into DOM documents kept in a cache by the text.
 */
public class XmlCacheUtils {

	private static final Logger LOG = Logger.getLogger(XmlCacheUtils.class);

	/**
	 * Returns the cached document for the XML text, parsing it on a miss; the parsed document is
	 * cached only when addIfMiss is true.
	 * 
	 * @return the document, or null when the text cannot be parsed
	 */
	public static Node retrieveCachedNodeForXmlString(Cache<Object, Node> cache, String xml, boolean addIfMiss) {
		Node node = cache.getFromCache(xml);
		if (node == null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Namespace awareness is needed for the local names and namespace URIs that
				// DOMUtils matches on.
				factory.setNamespaceAware(true);
				// The parser does not read an external DTD, and entity references stay as nodes
				// instead of being expanded.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				node = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			} catch (Exception e) {
				if (LOG.debugEnabled()) {
					LOG.debug("Cannot parse the XML text into a DOM document", e);
				}
				// A failed parse is not cached, so the same text is parsed again on each call.
				return null;
			}
			if (addIfMiss) {
				cache.addToCache(xml, node);
			}
		}
		return node;
	}
}
