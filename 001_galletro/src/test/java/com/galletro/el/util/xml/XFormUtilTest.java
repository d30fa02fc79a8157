/*
 * Exercises XFormUtil directly. Without a repository, compiled XPath expressions are cached per
 * thread: two instances on one thread get the same object, while another thread compiles its own.
 * With a namespace map and an XFormCacheRepository, prefixed expressions resolve through the map
 * and are stored in the repository's namespace cache. XSLT from a URI caches either a transformer
 * or, with the last argument true, templates.
 */
package com.galletro.el.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import net.sf.saxon.sxpath.XPathExpression;

import org.junit.Test;

/** XPath and XSLT through XMLUtils with per-thread caches, and with a namespace map. */
public class XFormUtilTest {

	private static final String XML = "<a xmlns='urn:p'><b>nb</b></a>";
	private static final String XSL = XFormUtilTest.class.getResource("/com/galletro/el/mapping/names.xsl").toString();

	@Test
	public void expressionsAreCachedPerThread() throws Exception {
		XPathExpression expression = new XFormUtil(null, null).retrieveExpression("//item");
		assertSame(expression, new XFormUtil(null, null).retrieveExpression("//item"));
		XPathExpression[] other = new XPathExpression[1];
		// The lambda stores its result in an array because captured locals must be effectively
		// final; join orders that write before the reads below.
		Thread thread = new Thread(() -> {
			try {
				other[0] = new XFormUtil(null, null).retrieveExpression("//item");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.start();
		thread.join();
		assertNotNull(other[0]);
		// Same expression text, different thread, so a separate compiled object is expected.
		assertNotSame(expression, other[0]);
	}

	@Test
	public void namespaceMapAndRepositoryServeXPathAndXslt() throws Exception {
		XFormCacheRepository repository = new XFormCacheRepository();
		XFormUtil util = new XFormUtil(Collections.singletonMap("p", "urn:p"), repository);
		assertEquals("nb", XFormUtil.createStringFromXPathValue(util.performXPath(XML, "string(/p:a/p:b)")));
		assertSame(repository.namespaceExpressionsCache.getFromCache("string(/p:a/p:b)"),
				util.retrieveExpression("string(/p:a/p:b)"));
		try {
			// Without a namespace map the p prefix is unbound, so compiling fails and
			// MappingActionExecutionException carries the expression text.
			new XFormUtil(null, null).performXPath(XML, "/p:a");
			fail();
		} catch (MappingActionExecutionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("XPath /p:a failed: "));
		}

		String order = "<order><items><item><name>pen</name></item></items></order>";
		// With false the stylesheet lands in xsltFileTransformerCache; the call below with true
		// stores it in xsltFileTemplateCache instead.
		assertEquals("<names><n>pen</n></names>", util.performXSLTfromURI(order, XSL, "string", false));
		assertNotNull(repository.xsltFileTransformerCache.getFromCache(XSL));
		assertEquals("<names><n>pen</n></names>", util.performXSLTfromURI(order, XSL, "string", true));
		assertNotNull(repository.xsltFileTemplateCache.getFromCache(XSL));
	}
}
