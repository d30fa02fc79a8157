package com.galletro.mapping.conditionalRule.processing;

import com.galletro.el.mapping.RuleSet;

import org.w3c.dom.Element;

/**
 * Parses a rule set element.
 */
public interface RuleSetParser {

	/**
	 * The parser context carries shared objects such as the MappingContext.
	 */
	RuleSet parseRuleSet(Element element, ParserContext parserContext);
}
