/*
 * Checks that a parent template reads the values its child rules wrote to constant and
 * constant.append targets.
 */
package com.galletro.el.mapping;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The constant.x and constant.append.x targets, read back by the template of the parent rule. */
public class ConstantTargetTest {

	@Test
	public void constantsAndAppendedConstantsFillTheTemplate() throws Exception {
		MappingFixture f = MappingFixture.order();
		f.run("<c:rule id='t' target='${target.t}'><c:source>$x|$n|$a</c:source>"
				+ "<m:rule id='x' source='${input.FirstChildElement.items.FirstChildElement.item}' target='${constant.x}'/>"
				+ "<m:rule id='n' source='${1 + 2}' target='${constant.n}'/>"
				+ "<m:rule id='a' collection='true' target='${constant.append.a}'"
				+ " source='${input.FirstChildElement.items.ChildElement.item.each.FirstChildElementText.qty}'/>"
				+ "</c:rule>");
		// x holds the first item element serialized as XML, n the sum 3, and a the quantities 2
		// and 5 appended into 25.
		assertEquals("<item><name>pen</name><qty>2</qty></item>|3|25", f.target.get("t"));
	}
}
