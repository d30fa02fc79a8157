/*
 * Checks that a rule with no action attribute and a rule naming NoMappingAction both write the
 * very source element to the target. It also checks that an action that is not xpath, xslt or a
 * MappingAction class makes run throw IllegalArgumentException.
 */
package com.galletro.el.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.w3c.dom.Element;

/** Rules without an action, or with NoMappingAction named, pass their source value unchanged. */
public class IdentityActionTest {

	@Test
	public void sourceValuePassesUnchanged() throws Exception {
		Element order = MappingFixture.parse(MappingFixture.ORDER).getDocumentElement();
		MappingFixture f = new MappingFixture(order);
		f.run("<m:rule id='a' source='${input}' target='${target.a}'/>"
				+ "<m:rule id='b' source='${input}' target='${target.b}' action='com.galletro.el.mapping.NoMappingAction'/>");
		// assertSame rather than assertEquals: the element object itself must reach the target
		// map, not its text or another node.
		assertSame(order, f.target.get("a"));
		assertSame(order, f.target.get("b"));
		try {
			f.run("<m:rule id='c' source='${input}' target='${target.c}' action='copy'/>");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Unknown mapping action copy: not xpath, xslt or a MappingAction class.", e.getMessage());
		}
	}
}
