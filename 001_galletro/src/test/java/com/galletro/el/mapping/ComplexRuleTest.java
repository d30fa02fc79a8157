/*
 * Covers complex rules in two modes: a text template whose $ references are filled from the
 * constant targets of child rules, and a non-template rule that runs its children before
 * evaluating its own source expression.
 */
package com.galletro.el.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galletro.el.mapping.log.RulesLogMessageMap;

import org.junit.Test;

/** Complex rules, a Velocity template filled by child rules, groupcontext and textTemplate. */
public class ComplexRuleTest {

	@Test
	public void templateTokensAreFilledByChildRules() throws Exception {
		MappingFixture f = MappingFixture.order();
		RulesLogMessageMap logMap = f.queueMessages();
		f.run("<c:rule id='s' target='${target.s}' groupcontext='o::${input}'>"
				+ "<c:source>Order $id for $who$none.</c:source>"
				+ "<m:rule id='id' source='${getGroupContext.o.FirstChildElementText.id}' target='${constant.id}'/>"
				+ "<m:rule id='who' source='${input.FirstChildElementText.customer.trim()}' target='${constant.who}'/>"
				+ "</c:rule>");
		// $none has no child rule, so it renders as empty text and a warning is queued in the rule
		// log, and the run does not fail.
		assertEquals("Order 42 for Ann.", f.target.get("s"));
		LogMessageInfo warning = logMap.getRuleQueues().values().iterator().next().peek();
		assertEquals(LogMessageInfo.Severity.WARN, warning.getSeverity());
		assertTrue(warning.getMessage(), warning.getMessage().contains("has no child rule none for reference $none"));
	}

	@Test
	public void nonTemplateRuleRunsChildrenThenItsSourceExpression() throws Exception {
		MappingFixture f = MappingFixture.order();
		f.run("<c:rule id='n' textTemplate='false' groupcontext='o::${input}'"
				+ " source='${getGroupContext.o.FirstChildElementText.id}' target='${target.id}'>"
				+ "<m:rule id='c' source='${getGroupContext.o.FirstChildElementText.customer}' target='${target.c}'/>"
				+ "</c:rule>");
		assertEquals("42", f.target.get("id"));
		// The child wrote c without trimming, so the customer keeps its surrounding spaces.
		assertEquals(" Ann ", f.target.get("c"));
	}
}
