/*
 * Drives MappingManager.createMap on simple and complex rule elements from the current namespaces,
 * the older namespaces and the default namespace, then calls executeMap once. It checks the built
 * rule types, their qualified names and the values written to the fixture's target map. Every
 * createMap call registers its rule in the same manager, so the single executeMap writes all five
 * targets, including rule e whose returned rule is ignored. The second test checks refusals. A
 * rule without a target throws MappingRuleParserException. An element with no handler, one mapped
 * to a class that is not a handler, or one without a local name throws
 * RuleHandlerNotFoundException.
 */
package com.galletro.el.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galletro.el.mapping.handlers.ComplexRuleHandler;
import com.galletro.el.mapping.handlers.SimpleRuleHandler;
import com.galletro.el.mapping.model.ComplexRule;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.SimpleRule;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** MappingManager.createMap through XMLBasedRuleModelBuilder and rule.handlers. */
public class RuleParsingTest {

	@Test
	public void buildsRulesOfBothNamespacesOldAndNew() throws Exception {
		MappingFixture f = MappingFixture.order();
		// Five rules in order: a simple rule with attributes, an older simple rule with source and
		// target as child elements, a complex rule with a child source element, an older complex
		// rule with a source attribute, and a simple rule in the default namespace.
		List<Element> rules = MappingFixture.elements(
				"<m:rule id='a' source='${input.FirstChildElementText.id}' target='${target.a}'/>"
				+ "<o:rule xmlns:o='http://www.galletro.com/caf/mapping1.0' id='b'>"
				+ "<o:source>${input.FirstChildElementText.customer}</o:source><o:target>${target.b}</o:target></o:rule>"
				+ "<c:rule id='c' target='${target.c}'><c:source>[$x]</c:source>"
				+ "<m:rule id='x' source='${input.FirstChildElementText.id}' target='${constant.x}'/></c:rule>"
				+ "<oc:rule xmlns:oc='http://www.galletro.com/caf/mapping1.0/complex' id='d' target='${target.d}'"
				+ " source='($y)'><m:rule id='y' source='y' target='${constant.y}'/></oc:rule>"
				+ "<rule xmlns='http://www.raldemex.com/schema/mapping/1.0' id='e' source='e' target='${target.e}'/>");
		MappingManager manager = new MappingManager();
		MappingRule a = manager.createMap(rules.get(0), f.context);
		MappingRule b = manager.createMap(rules.get(1), f.context);
		MappingRule c = manager.createMap(rules.get(2), f.context);
		MappingRule d = manager.createMap(rules.get(3), f.context);
		// a rule element in the default namespace has no prefix
		manager.createMap(rules.get(4), f.context);
		assertTrue(a instanceof SimpleRule && b instanceof SimpleRule);
		// The older-namespace rules b and d report the QNAME constant of the handler class that
		// built them.
		assertEquals(SimpleRuleHandler.QNAME, b.getQName());
		assertTrue(c instanceof ComplexRule && d instanceof ComplexRule);
		assertEquals(ComplexRuleHandler.QNAME, d.getQName());
		// The complex rule keeps its nested rules in a map keyed by id, and x is its only nested
		// rule.
		assertEquals("x", ((ComplexRule) c).getRuleMap().keySet().iterator().next());
		manager.executeMap(f.context);
		assertEquals("42", f.target.get("a"));
		// The customer text keeps its surrounding spaces, so the value is written without
		// trimming.
		assertEquals(" Ann ", f.target.get("b"));
		// A complex source is a template: $x is replaced by the value of nested rule x, so "[$x]"
		// with x = "42" becomes "[42]", and d's "($y)" with y = "y" becomes "(y)".
		assertEquals("[42]", f.target.get("c"));
		assertEquals("(y)", f.target.get("d"));
		assertEquals("e", f.target.get("e"));
	}

	@Test
	public void missingTargetAndUnknownElementAreRefused() throws Exception {
		MappingFixture f = MappingFixture.order();
		// Four elements: a simple rule and a complex rule, both without target; an m:map element
		// that no handler takes; and an element in a test namespace.
		List<Element> rules = MappingFixture.elements("<m:rule id='a' source='x'/>"
				+ "<c:rule id='b' source='x'/><m:map source='x' target='${target.x}'/><t:broken xmlns:t='urn:test'/>");
		MappingManager manager = new MappingManager();
		try {
			manager.createMap(rules.get(0), f.context);
			fail();
		} catch (MappingRuleParserException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("has no target."));
		}
		try {
			manager.createMap(rules.get(1), f.context);
			fail();
		} catch (MappingRuleParserException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("has no target."));
		}
		try {
			manager.createMap(rules.get(2), f.context);
			fail();
		} catch (RuleHandlerNotFoundException e) {
			assertEquals("No rule handler is registered for {http://www.raldemex.com/schema/mapping/1.0}map.",
					e.getMessage());
		}
		// mapped in the test rule.handlers to a class that is not a rule handler
		try {
			manager.createMap(rules.get(3), f.context);
			fail();
		} catch (RuleHandlerNotFoundException e) {
			assertEquals("No rule handler is registered for {urn:test}broken.", e.getMessage());
		}
		// an element parsed without namespace awareness has no local name
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// This factory is left namespace-unaware, so the element has no local name and the error
		// message shows the prefixed name m:rule.
		Element plain = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
				"<m:rule xmlns:m='http://www.raldemex.com/schema/mapping/1.0' source='x' target='${target.x}'/>")))
				.getDocumentElement();
		try {
			manager.createMap(plain, f.context);
			fail();
		} catch (RuleHandlerNotFoundException e) {
			assertEquals("No rule handler is registered for m:rule.", e.getMessage());
		}
	}
}
