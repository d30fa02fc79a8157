/*
 * Runs rules whose EL source walks a small XML document through the ChildElement,
 * FirstChildElement, FirstChildElementText and ChildElementMap properties. Element names are given
 * either plain or in {namespace}local form. The Properties object added to the context under its
 * class names k and v as the key and value elements that ChildElementMap reads.
 */
package com.galletro.el.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.w3c.dom.Element;

/** ChildElement, FirstChildElement, FirstChildElementText and ChildElementMap in rules. */
public class XmlNavigationTest {

	@Test
	public void navigatesChildElementsWithAndWithoutNamespaces() throws Exception {
		MappingFixture f = new MappingFixture(MappingFixture.parse("<order xmlns:a='urn:a'>"
				+ "<a:item>1</a:item><item>2</item><a:item>3</a:item>"
				+ "<meta><k>x</k><v>1</v></meta><meta><k>y</k><v>2</v></meta></order>").getDocumentElement());
		Properties properties = new Properties();
		properties.setProperty("XmlNodeNameForKey", "k");
		properties.setProperty("XmlNodeNameForValue", "v");
		f.context.addObject(Properties.class, properties);
		f.run("<m:rule id='a' source=\"${input.ChildElement['{urn:a}item']}\" target='${target.a}'/>"
				+ "<m:rule id='b' source='${input.ChildElement.item}' target='${target.b}'/>"
				+ "<m:rule id='c' source='${input.FirstChildElement.meta}' target='${target.c}'/>"
				+ "<m:rule id='d' source=\"${input.FirstChildElementText['{urn:a}item']}\" target='${target.d}'/>"
				+ "<m:rule id='e' source='${input.ChildElement.meta.ChildElementMap}' target='${target.e}'/>"
				+ "<m:rule id='f' source='${input.ChildElement.meta.FirstChildElementText.v}' target='${target.f}'/>"
				+ "<m:rule id='g' source='${input.ChildElement.none.ChildElement.item}' target='${target.g}'/>"
				+ "<m:rule id='h' source='${input.ChildElement.none.FirstChildElement.item}' target='${target.h}'/>");
		assertEquals(3, ((List<?>) f.target.get("a")).size());
		assertEquals("2", ((Element) ((List<?>) f.target.get("b")).get(0)).getTextContent());
		// The plain name item matches only the child with no namespace, one element out of the
		// three item children.
		assertEquals(1, ((List<?>) f.target.get("b")).size());
		// FirstChildElement gives the first meta element itself, whose text is its k and v texts
		// run together.
		assertEquals("x1", ((Element) f.target.get("c")).getTextContent());
		assertEquals("1", f.target.get("d"));
		// Each meta element becomes one map entry, with its k text as key and its v text as value:
		// x=1 and y=2.
		assertEquals("{x=1, y=2}", f.target.get("e").toString());
		// FirstChildElementText on the list of meta elements reads v from the first meta, giving
		// "1".
		assertEquals("1", f.target.get("f"));
		// A missing child gives an empty list, and ChildElement on that empty list stays empty.
		assertEquals(Collections.emptyList(), f.target.get("g"));
		// FirstChildElement on the empty list gives null, and the rule still writes that null
		// under key h.
		assertTrue(f.target.containsKey("h"));
		assertNull(f.target.get("h"));
	}
}
