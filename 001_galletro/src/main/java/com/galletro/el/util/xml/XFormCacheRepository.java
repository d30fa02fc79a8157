package com.galletro.el.util.xml;

import com.galletro.caf.util.cache.AdaptersLRUCache;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

import net.sf.saxon.sxpath.XPathExpression;

/**
 * Container for multiple cache instances used by XForm util
 *
 */
public class XFormCacheRepository {

	/**
	 * These names are handed to the caches they label; XSLT_STRING_TRANSFORMER_CACHE has no cache
	 * created in this class.
	 */
	public static final String XPATH_CACHE = "XPATH_CACHE";
	public static final String XSLT_FILE_TRANSFORMER_CACHE = "XSLT_FILE_TRANSFORMER_CACHE";
	public static final String XSLT_STRING_TRANSFORMER_CACHE = "XSLT_STRING_TRANSFORMER_CACHE";
	public static final String XSLT_FILE_TEMPLATE_CACHE = "XSLT_FILE_TEMPLATE_CACHE";

	/**
	 * Caches XPath expressions that are parsed per unique namespace used in
	 * them
	 */
	public final AdaptersLRUCache<String, XPathExpression> namespaceExpressionsCache;

	/**
	 * Caches once-per-XSLT file compiled non-reusable Transformer objects
	 * indexed by the URI of the XSLT file as String
	 */
	public final AdaptersLRUCache<String, Transformer> xsltFileTransformerCache;

	/**
	 * Caches XSLT templates that can spawn new Transformers for use without
	 * locking
	 */
	public final AdaptersLRUCache<String, Templates> xsltFileTemplateCache;

	/**
	 * Defaults to thread-safe caches, for a repository that may be shared between threads.
	 */
	public XFormCacheRepository() {
		this(true);
	}

	/**
	 * Pass false only when one thread alone will ever use this repository, as the per-thread
	 * shared repository in XMLUtils does.
	 */
	public XFormCacheRepository(boolean usedFromMultipleThreads) {
		namespaceExpressionsCache = new AdaptersLRUCache<String, XPathExpression>(XPATH_CACHE);
		namespaceExpressionsCache.setThreadSafe( usedFromMultipleThreads );

		xsltFileTransformerCache = new AdaptersLRUCache<String, Transformer>(XSLT_FILE_TRANSFORMER_CACHE);
		xsltFileTransformerCache.setThreadSafe( usedFromMultipleThreads );

		xsltFileTemplateCache = new AdaptersLRUCache<String, Templates>(XSLT_FILE_TEMPLATE_CACHE);
		xsltFileTemplateCache.setThreadSafe( usedFromMultipleThreads );
	}
}
