/*
 * Builds one input map holding the order as a String, an Element, an InputStream, a byte array and
 * a NodeList, plus a namespaced document, and runs xpath-action rules on each entry. The
 * assertions fix the shape of each result in the target map, which differs by input type and
 * action_output_format. An unknown format falls back to string and queues a warning. The second
 * test checks the queued causes for unsupported input and failed expressions. The third runs on a
 * whole Document.
 */
package com.galletro.el.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galletro.el.mapping.log.RulesLogMessageMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The xpath action on a String, Node, InputStream and byte[], in dom and string output. */
public class XPathActionTest {

	@Test
	public void xpathOnEachInputTypeAndOutputFormat() throws Exception {
		Map<String, Object> input = new HashMap<String, Object>();
		Element order = MappingFixture.parse(MappingFixture.ORDER).getDocumentElement();
		input.put("text", MappingFixture.ORDER);
		input.put("node", order);
		input.put("stream", new ByteArrayInputStream(MappingFixture.ORDER.getBytes(StandardCharsets.UTF_8)));
		input.put("bytes", MappingFixture.ORDER.getBytes(StandardCharsets.UTF_8));
		input.put("ns", "<p:a xmlns:p='urn:p'><p:b>nb</p:b></p:a>");
		input.put("nodes", order.getElementsByTagName("item"));
		MappingFixture f = new MappingFixture(input);
		RulesLogMessageMap logMap = f.queueMessages();
		// Rule a uses text with default output; b asks for DOM in upper case; c uses a Node; d
		// counts on a stream in dom format; e names the action XPath in mixed case; f asks for the
		// unsupported xml format; g declares prefix q on the rule element; h uses a NodeList.
		f.run("<m:rule id='a' source='${input.text}' target='${target.a}' action='xpath' resource='/order/id'/>"
				+ "<m:rule id='b' source='${input.text}' target='${target.b}' action='xpath' resource='//item'"
				+ " action_output_format='DOM'/>"
				+ "<m:rule id='c' source='${input.node}' target='${target.c}' action='xpath' resource='//item[2]/name'/>"
				+ "<m:rule id='d' source='${input.stream}' target='${target.d}' action='xpath' resource='count(//item)'"
				+ " action_output_format='dom'/>"
				+ "<m:rule id='e' source='${input.bytes}' target='${target.e}' action='XPath' resource='string(//customer)'/>"
				+ "<m:rule id='f' source='${input.bytes}' target='${target.f}' action='xpath' resource='//qty/text()'"
				+ " action_output_format='xml'/>"
				+ "<m:rule id='g' source='${input.ns}' target='${target.g}' action='xpath' resource='/q:a/q:b'"
				+ " xmlns:q='urn:p'/>"
				+ "<m:rule id='h' source='${input.nodes}' target='${target.h}' action='xpath' resource='string(name)'/>");
		// On a String input with default output, a node result comes back as serialized XML text.
		assertEquals("<id>42</id>", f.target.get("a"));
		List<?> items = (List<?>) f.target.get("b");
		assertEquals(Arrays.asList("pen2", "ink5"), Arrays.asList(((Node) items.get(0)).getTextContent(),
				((Node) items.get(1)).getTextContent()));
		// The result list holds the input document's own second name element (item(1)), proven by
		// identity, not a copy.
		assertSame(order.getElementsByTagName("name").item(1), ((List<?>) f.target.get("c")).get(0));
		// A number result asked for in dom format still comes back as a one-item list holding the
		// string "2".
		assertEquals(Arrays.asList("2"), f.target.get("d"));
		assertEquals(" Ann ", f.target.get("e"));
		// The two qty text nodes in string format are joined with no separator, so 2 and 5 give
		// "25".
		assertEquals("25", f.target.get("f"));
		// Prefix q, declared on the rule element, maps to urn:p and so finds p:b. The serialized
		// node keeps its own p prefix and namespace declaration.
		assertEquals("<p:b xmlns:p=\"urn:p\">nb</p:b>", f.target.get("g"));
		assertEquals(Arrays.asList("pen"), f.target.get("h"));
		// The first queue is expected to hold rule f's warning about the xml format.
		Queue<LogMessageInfo> warnings = logMap.getRuleQueues().values().iterator().next();
		assertEquals("action_output_format of com.galletro.el.mapping.XpathMappingAction must be string or dom,"
				+ " not xml; string is used.", warnings.peek().getMessage());
	}

	@Test
	public void unsupportedDataAndBadExpressionsAreRefused() throws Exception {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("number", 7);
		input.put("node", MappingFixture.parse(MappingFixture.ORDER).getDocumentElement());
		MappingFixture f = new MappingFixture(input);
		RulesLogMessageMap logMap = f.queueMessages();
		// Rule a gets an Integer, b a missing key that the map resolver turns into null, and c a
		// prefix x declared nowhere.
		f.run("<m:rule id='a' source='${input.number}' target='${target.a}' action='xpath' resource='/'/>"
				+ "<m:rule id='b' source='${input.missing}' target='${target.b}' action='xpath' resource='/'/>"
				+ "<m:rule id='c' source='${input.node}' target='${target.c}' action='xpath' resource='//x:y'/>");
		List<String> causes = new ArrayList<String>();
		for (Queue<LogMessageInfo> queue : logMap.getRuleQueues().values()) {
			causes.add(queue.peek().getThrowable().getMessage());
		}
		// The expected causes are in rule order a, b, c, and the log map's queues must come back
		// in that order.
		assertEquals(Arrays.asList("XPath cannot be applied to class java.lang.Integer.",
				"XPath cannot be applied to null data.", "XPath //x:y failed."), causes);
		// None of the three failing rules writes to the target map.
		assertEquals(0, f.target.size());
	}

	@Test
	public void xpathOnADocument() throws Exception {
		// The input is the parsed Document itself rather than its root element, and string format
		// is asked for explicitly.
		MappingFixture f = new MappingFixture(MappingFixture.parse(MappingFixture.ORDER));
		f.run("<m:rule id='a' source='${input}' target='${target.a}' action='xpath' resource='count(/order/items/item)'"
				+ " action_output_format='string'/>");
		assertEquals("2", f.target.get("a"));
	}
}
