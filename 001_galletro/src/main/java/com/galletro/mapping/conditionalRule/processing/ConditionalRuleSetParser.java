package com.galletro.mapping.conditionalRule.processing;

import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet;

import org.w3c.dom.Element;

/**
 * Parses a conditionalRuleSet element.
 */
public interface ConditionalRuleSetParser {

	/**
	 * @return the conditional rule set, or null if the element is not a valid one
	 */
	ConditionalRuleSet parseConditionalRuleSet(Element ruleSet, Object parsingContext);
}
