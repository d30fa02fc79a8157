/*
 * Runs simple rules with a queue log map installed and checks that one failing rule does not stop
 * the rest. The first test fails in the source expression and the second in the xpath action. In
 * both, the broken rule writes nothing, the later rule still writes its value, and the failure is
 * queued under the broken rule's info instead of being thrown.
 */
package com.galletro.el.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.mapping.model.RuleInfo;

import java.util.Map;
import java.util.Queue;

import javax.el.PropertyNotFoundException;

import org.junit.Test;

/** Simple rules run by executeMap; a failing rule is queued and the next one still runs. */
public class SimpleRuleTest {

	@Test
	public void failingRuleIsQueuedAndNextRuleRuns() throws Exception {
		MappingFixture f = MappingFixture.order();
		RulesLogMessageMap logMap = f.queueMessages();
		f.run("<m:rule id='a' source='${input.FirstChildElementText.id}' target='${target.a}'/>"
				+ "<m:rule id='bad' source='${input.nosuch}' target='${target.bad}'/>"
				+ "<m:rule id='c' source='${input.FirstChildElementText.id * 2}' target='${target.c}'/>");
		assertEquals("42", f.target.get("a"));
		assertFalse(f.target.containsKey("bad"));
		// EL arithmetic coerces the text "42" to a number, so "42" times 2 yields the Long 84, not
		// the String "84".
		assertEquals(84L, f.target.get("c"));
		Map<RuleInfo, Queue<LogMessageInfo>> queues = logMap.getRuleQueues();
		assertEquals(1, queues.size());
		RuleInfo info = queues.keySet().iterator().next();
		// The queue key is the RuleInfo of rule bad, and its attributes keep the id from the
		// element.
		assertEquals("bad", info.getAttribute("id"));
		LogMessageInfo message = queues.get(info).peek();
		assertEquals(LogMessageInfo.Severity.ERROR, message.getSeverity());
		assertTrue(message.getMessage().startsWith("Mapping rule failed: rule {"));
		assertTrue(message.getThrowable() instanceof PropertyNotFoundException);
	}

	@Test
	public void failingActionStopsOnlyItsRule() throws Exception {
		MappingFixture f = MappingFixture.order();
		RulesLogMessageMap logMap = f.queueMessages();
		// The expression count(( cannot compile, so the action fails with MappingActionException
		// before anything is written for x.
		f.run("<m:rule id='x' source='${input}' target='${target.x}' action='xpath' resource='count(('/>"
				+ "<m:rule id='y' source='${input.FirstChildElementText.id}' target='${target.y}'/>");
		assertFalse(f.target.containsKey("x"));
		assertEquals("42", f.target.get("y"));
		LogMessageInfo message = logMap.getRuleQueues().values().iterator().next().peek();
		assertTrue(message.getMessage(), message.getMessage().startsWith("The action of rule rule "));
		assertTrue(message.getThrowable() instanceof MappingActionException);
	}
}
