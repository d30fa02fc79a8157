/*
 * Runs the same five xslt rules with OptimizeForMultiThreadedEnvironment false and then true, over
 * the order as Element, String and bytes. Both settings must give the same results. The test
 * expects a Document inside a list for Element input or dom format, and a String inside a list for
 * text or bytes input. A stylesheet URI that fails leaves its target unwritten and queues an
 * error.
 */
package com.galletro.el.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

/** The xslt action with a stylesheet URI, shared or per-call transformers, dom/string output. */
public class XsltActionTest {

	/**
	 * The stylesheet as a URI string, used directly as the rule's resource attribute; appending x
	 * gives the URI that rule e expects to fail on.
	 */
	private static final String XSL = XsltActionTest.class.getResource("names.xsl").toString();
	private static final String NAMES = "<names><n>pen</n><n>ink</n></names>";

	private static MappingFixture run(boolean optimized) throws Exception {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("node", MappingFixture.parse(MappingFixture.ORDER).getDocumentElement());
		input.put("text", MappingFixture.ORDER);
		input.put("bytes", MappingFixture.ORDER.getBytes(StandardCharsets.UTF_8));
		MappingFixture f = new MappingFixture(input);
		// The flag is put in the context's objects under this string key, and the loop in the test
		// runs both values.
		f.context.addObject("OptimizeForMultiThreadedEnvironment", optimized);
		f.queueMessages();
		f.run("<m:rule id='a' source='${input.node}' target='${target.a}' action='xslt' resource='" + XSL + "'/>"
				+ "<m:rule id='b' source='${input.text}' target='${target.b}' action='xslt' resource='" + XSL + "'/>"
				+ "<m:rule id='c' source='${input.bytes}' target='${target.c}' action='xslt' resource='" + XSL + "'/>"
				+ "<m:rule id='d' source='${input.text}' target='${target.d}' action='xslt' resource='" + XSL + "'"
				+ " action_output_format='dom'/>"
				+ "<m:rule id='e' source='${input.text}' target='${target.e}' action='xslt' resource='" + XSL + "x'/>");
		return f;
	}

	@Test
	public void transformsEachInputTypeWithSharedAndPerCallTransformers() throws Exception {
		for (boolean optimized : new boolean[] { false, true }) {
			MappingFixture f = run(optimized);
			Document a = (Document) ((List<?>) f.target.get("a")).get(0);
			assertEquals("penink", a.getDocumentElement().getTextContent());
			assertEquals(Arrays.asList(NAMES), f.target.get("b"));
			assertEquals(Arrays.asList(NAMES), f.target.get("c"));
			Document d = (Document) ((List<?>) f.target.get("d")).get(0);
			assertEquals("names", d.getDocumentElement().getNodeName());
			// Rule e's stylesheet fails, so it writes nothing, and the error message names the URI
			// followed by the input's root tag.
			assertTrue(!f.target.containsKey("e"));
			LogMessageInfo error = f.context.getLogMapForCurrentRules().getRuleQueues().values().iterator().next().peek();
			assertTrue(error.getThrowable().getMessage(), error.getThrowable().getMessage().startsWith("XSLT " + XSL + "x failed on <order>"));
		}
	}
}
