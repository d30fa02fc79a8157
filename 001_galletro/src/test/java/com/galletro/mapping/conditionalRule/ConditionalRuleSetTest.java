/*
 * Parses a ruleSet element with AdaptersRuleSetParser and runs it with
 * ConditionalRuleSetExecutorImpl and ExpressionBasedConditionEvaluator. Parser and executor share
 * one MappingManager. The parser finds the MappingContext in the ParserContext under its class.
 * The parsed set holds properties in both namespace forms, plain rules and conditional rule sets.
 * Execution runs the plain rules and, in each conditional set, the first branch whose condition
 * holds, including sets nested in that branch. A condition that cannot be evaluated counts as
 * false and is logged under its block.
 */
package com.galletro.mapping.conditionalRule;

import static org.junit.Assert.assertEquals;

import com.galletro.el.mapping.LogMessageInfo;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingFixture;
import com.galletro.el.mapping.MappingManager;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.mapping.conditionalRule.model.AdaptersRuleSet;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet;
import com.galletro.mapping.conditionalRule.processing.ParserContext;
import com.galletro.mapping.conditionalRule.processing.impl.AdaptersRuleSetParser;
import com.galletro.mapping.conditionalRule.processing.impl.ConditionalRuleSetExecutorImpl;
import com.galletro.mapping.conditionalRule.processing.impl.ExpressionBasedConditionEvaluator;

import org.junit.Test;

/** AdaptersRuleSetParser and ConditionalRuleSetExecutorImpl over if/elseIf/else. */
public class ConditionalRuleSetTest {

	/**
	 * XmlNodeNameForKey is given as attributes and XmlNodeNameForValue as older-namespace child
	 * elements. The else branch of the second conditional set relies on both, so ChildElementMap
	 * keys each item by name and takes qty as value.
	 */
	private static final String RULE_SET = "<m:ruleSet xmlns:m='http://www.raldemex.com/schema/mapping/1.0'"
			+ " xmlns:k='http://www.galletro.com/caf/mapping1.0/conditional'>"
			+ "<m:property name='XmlNodeNameForKey' value='name'/>"
			+ "<o:property xmlns:o='http://www.galletro.com/caf/mapping1.0'><o:name>XmlNodeNameForValue</o:name>"
			+ "<o:value>qty</o:value></o:property>"
			+ "<m:rule id='id' source='${input.FirstChildElementText.id}' target='${target.id}'/>"
			+ "<k:conditionalRuleSet>"
			+ "<k:if condition=\"${input.FirstChildElementText.id == '7'}\"><m:rule source='if' target='${target.branch}'/></k:if>"
			+ "<k:elseIf condition=\"${input.FirstChildElementText.customer.trim() == 'Ann'}\">"
			+ "<m:rule source='elseIf1' target='${target.branch}'/><k:conditionalRuleSet>"
			+ "<k:if condition='true'><m:rule source='nested' target='${target.nested}'/></k:if></k:conditionalRuleSet>"
			+ "</k:elseIf>"
			+ "<k:elseIf condition='${true}'><m:rule source='elseIf2' target='${target.branch}'/></k:elseIf>"
			+ "<k:else><m:rule source='else' target='${target.branch}'/></k:else>"
			+ "</k:conditionalRuleSet>"
			+ "<k:conditionalRuleSet>"
			+ "<k:if condition='${input.nosuch}'><m:rule source='if' target='${target.second}'/></k:if>"
			+ "<k:else><m:rule source='${input.FirstChildElement.items.ChildElement.item.ChildElementMap}'"
			+ " target='${target.second}'/></k:else>"
			+ "</k:conditionalRuleSet></m:ruleSet>";

	@Test
	public void runsRulesThenFirstBranchWhoseConditionHolds() throws Exception {
		MappingFixture f = MappingFixture.order();
		MappingContext context = f.context;
		RulesLogMessageMap logMap = new RulesLogMessageMap();
		// The conditional-block messages read at the end of the test are collected in this log
		// map, set through setLogMapForRules.
		context.setLogMapForRules(logMap);
		ParserContext parserContext = new ParserContext();
		parserContext.addObject(MappingContext.class, context);
		MappingManager manager = new MappingManager();
		AdaptersRuleSet ruleSet = new AdaptersRuleSetParser(manager)
				.parseRuleSet(MappingFixture.parse(RULE_SET).getDocumentElement(), parserContext);
		// One plain rule and two conditional sets; rules inside branches are not counted in
		// getMappingRules.
		assertEquals("qty", ruleSet.getProperties().getProperty("XmlNodeNameForValue"));
		assertEquals(1, ruleSet.getMappingRules().size());
		assertEquals(2, ruleSet.getConditionalRuleSet().size());

		ConditionalRuleSetExecutorImpl executor = new ConditionalRuleSetExecutorImpl(manager,
				new ExpressionBasedConditionEvaluator());
		// metadata that is not a MappingContext runs no rules
		executor.executeRuleSet(ruleSet, "not a mapping context");
		assertEquals(0, f.target.size());
		// The executor runs the set only when given the MappingContext itself as metadata.
		executor.executeRuleSet(ruleSet, context);
		assertEquals("42", f.target.get("id"));
		// The if compares id "42" with '7' and is false. The first elseIf trims " Ann " to "Ann"
		// and holds, so the later elseIf with ${true} and the else do not overwrite branch.
		assertEquals("elseIf1", f.target.get("branch"));
		// The conditional set nested in the chosen elseIf runs too, and its condition is the bare
		// text true rather than an EL expression.
		assertEquals("nested", f.target.get("nested"));
		// The second set's if fails to evaluate, so its else writes the item map with name as key
		// and qty as value.
		assertEquals("{pen=2, ink=5}", f.target.get("second").toString());

		ConditionalRuleSet second = ruleSet.getConditionalRuleSet().get(1);
		// Messages for a condition are found through the block info of the branch that holds it,
		// here the second set's if.
		LogMessageInfo info = logMap.getCondLogMap(second.getIf().getConditionalBlockInfo())
				.getConditionalRuleQueue().peek();
		assertEquals(LogMessageInfo.Severity.INFO, info.getSeverity());
		// The failed evaluation is logged only at INFO severity, and the else branch runs in its
		// place.
		assertEquals("The condition ${input.nosuch} could not be evaluated; it counts as false.", info.getMessage());
	}

	@Test
	public void elseIfWithoutConditionIsLeftOut() throws Exception {
		MappingFixture f = MappingFixture.order();
		ParserContext parserContext = new ParserContext();
		parserContext.addObject(MappingContext.class, f.context);
		MappingManager manager = new MappingManager();
		// An elseIf with no condition attribute is left out at parse time. The false if then falls
		// through to else, and the next conditional set still runs.
		AdaptersRuleSet ruleSet = new AdaptersRuleSetParser(manager).parseRuleSet(MappingFixture.parse(
				"<m:ruleSet xmlns:m='http://www.raldemex.com/schema/mapping/1.0'"
				+ " xmlns:k='http://www.galletro.com/caf/mapping1.0/conditional'><k:conditionalRuleSet>"
				+ "<k:if condition='${false}'><m:rule source='if' target='${target.branch}'/></k:if>"
				+ "<k:elseIf><m:rule source='elseIf' target='${target.branch}'/></k:elseIf>"
				+ "<k:else><m:rule source='else' target='${target.branch}'/></k:else></k:conditionalRuleSet>"
				+ "<k:conditionalRuleSet><k:if condition='${true}'><m:rule source='next' target='${target.next}'/>"
				+ "</k:if></k:conditionalRuleSet></m:ruleSet>").getDocumentElement(), parserContext);
		new ConditionalRuleSetExecutorImpl(manager, new ExpressionBasedConditionEvaluator())
				.executeRuleSet(ruleSet, f.context);
		assertEquals("else", f.target.get("branch"));
		assertEquals("next", f.target.get("next"));
	}
}
