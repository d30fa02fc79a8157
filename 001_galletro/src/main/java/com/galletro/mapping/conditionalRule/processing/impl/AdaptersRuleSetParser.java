/*
 * Builds the in-memory rule model from a mapping DOM element. parseRuleSet collects property
 * children into a Properties object, then hands the element to parseRuleBlock, which fills two
 * given lists: one with conditionalRuleSet children and one with plain rule children. Each
 * conditionalRuleSet becomes an if clause, its elseIf clauses and an optional else. Every clause
 * body is parsed again by parseRuleBlock, so nesting of any depth is handled by recursion. Plain
 * rules are built by the MappingManager, and conditions become EL expressions when a
 * MappingContext, or none, is available; the failures checked here are logged and the piece is
 * dropped instead of thrown.
 */
package com.galletro.mapping.conditionalRule.processing.impl;

import com.raldemex.util.Logger;
import com.galletro.adapters.util.dom.DOMUtils;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.ELUtils;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingException;
import com.galletro.el.mapping.MappingManager;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.MappingRuleUtils;
import com.galletro.el.util.MappingConstants;
import com.galletro.mapping.conditionalRule.model.AdaptersRuleSet;
import com.galletro.mapping.conditionalRule.model.ConditionalBlock;
import com.galletro.mapping.conditionalRule.model.ConditionalBlockInfo;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet.ElseIfType;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet.ElseType;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet.IfType;
import com.galletro.mapping.conditionalRule.model.impl.AdaptersRuleSetImpl;
import com.galletro.mapping.conditionalRule.model.impl.ConditionalBlockInfoImpl;
import com.galletro.mapping.conditionalRule.model.impl.ConditionalRuleSetImpl;
import com.galletro.mapping.conditionalRule.model.impl.ElseIfTypeImpl;
import com.galletro.mapping.conditionalRule.model.impl.ElseTypeImpl;
import com.galletro.mapping.conditionalRule.model.impl.IfTypeImpl;
import com.galletro.mapping.conditionalRule.processing.ConditionalRuleSetParser;
import com.galletro.mapping.conditionalRule.processing.ParserContext;
import com.galletro.mapping.conditionalRule.processing.RuleSetParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Serves as both the RuleSetParser and the ConditionalRuleSetParser, so the recursive calls
 * between rule blocks and conditional rule sets stay inside one instance.
 */
public class AdaptersRuleSetParser implements RuleSetParser,
		ConditionalRuleSetParser {

	private static final Logger LOG = Logger
			.getLogger(AdaptersRuleSetParser.class);

	/**
	 * Used only by parseMappingRule to build plain rules from rule elements.
	 */
	private MappingManager mappingManager;

	public AdaptersRuleSetParser(MappingManager mappingManager) {
		super();
		this.mappingManager = mappingManager;
	}

	public AdaptersRuleSet parseRuleSet(Element element, ParserContext parserContext) {

		// Created even when there are no property children, so the rule set always carries a
		// Properties object, possibly empty.
		Properties properties = new Properties();
		
		// Property children are gathered from both namespaces. The Raldemex ones come first, so when
		// a name appears in both, the value from the second namespace wins on setProperty.
		List<Element> propElements = DOMUtils.getChildrenWithName(element, "http://www.raldemex.com/schema/mapping/1.0", "property");
		propElements.addAll(DOMUtils.getChildrenWithName(element, "http://www.galletro.com/caf/mapping1.0", "property"));
		if(propElements != null) {
			for (Element elm : propElements) {
				// Both name and value are read from either an attribute or a child element. A
				// property lacking either is left out, as Properties takes no null key or value.
				String name = MappingRuleUtils.getValueForAttrOrElem(elm, "name");
				String value = MappingRuleUtils.getValueForAttrOrElem(elm, "value");
				if (name != null && value != null) {
					properties.setProperty(name, value);
				}
			}
		}
		// Filled in place by parseRuleBlock; conditional rule sets and plain rules are kept apart
		// so the executor can run the plain rules first.
		List<ConditionalRuleSet> condRuleSets = new ArrayList<ConditionalRuleSet>();
		List<MappingRule> mapRules = new ArrayList<MappingRule>();

		// The ParserContext is passed on as the parsing context, so parseRuleBlock can pull the
		// MappingContext out of it for the rules and conditions below.
		parseRuleBlock(element, parserContext, mapRules, condRuleSets);

		AdaptersRuleSet ruleSet = new AdaptersRuleSetImpl(mapRules, condRuleSets);
		ruleSet.setProperties(properties);
		return ruleSet;
	}

	public MappingRule parseMappingRule(Element element, Object parsingContext) {
		// Only a MappingContext or null is accepted; any other context type gets null back with no
		// log entry. A null context is cast through, so createMap receives null.
		if (parsingContext instanceof MappingContext || parsingContext == null) {
			MappingContext mappingContext = (MappingContext) parsingContext;
			try {
				return mappingManager.createMap(element, mappingContext);
			} catch (MappingException e) {
				LOG.error(MessageFormatter.formatMessage(null,
						"MAP0116", null,
						MappingConstants.MAP_MESSAGES), e);
			}
		}
		return null;
	}

	public ConditionalRuleSet parseConditionalRuleSet(Element ruleSet,
			Object parsingContext) {

		// Elements other than conditionalRuleSet in the conditional namespace give null, which
		// parseRuleBlock drops.
		if ("conditionalRuleSet".equals(ruleSet.getLocalName())
				&& "http://www.galletro.com/caf/mapping1.0/conditional".equals(ruleSet
						.getNamespaceURI())) {

			// Only the first if child is used. A missing if, or an if with no condition attribute,
			// makes the whole rule set null.
			Element ifElement = DOMUtils.getFirstChildWithName(ruleSet,
					"http://www.galletro.com/caf/mapping1.0/conditional", "if");
			IfType ifType = null;

			if (ifElement == null) {
				LOG.error(MessageFormatter.formatMessage(null,
						"MAP0120", null, MappingConstants.MAP_MESSAGES));
				return null;
			} else {
				ifType = parseIfType(ifElement, parsingContext);
				if (ifType == null) {
					LOG.error(MessageFormatter.formatMessage(null,
							"MAP0118", null, MappingConstants.MAP_MESSAGES));
					return null;
				}
			}
			List<Element> elseIfElements = DOMUtils.getChildrenWithName(
					ruleSet, "http://www.galletro.com/caf/mapping1.0/conditional", "elseIf");

			List<ElseIfType> elseIfTypes = new ArrayList<ElseIfType>();

			// Document order of elseIf elements is kept because the executor tries them in this
			// order. An elseIf without a condition is left out.
			for (Element e : elseIfElements) {
				ElseIfType elseIfType = parseElseIfType(e, parsingContext);
				if (elseIfType != null) {
					elseIfTypes.add(elseIfType);
				}
			}

			// As with if, only the first else child counts; with none, elseType stays null and the
			// executor runs no branch when every condition is false.
			Element elseElement = DOMUtils.getFirstChildWithName(ruleSet,
					"http://www.galletro.com/caf/mapping1.0/conditional", "else");
			ElseType elseType = null;
			if (elseElement != null) {
				elseType = parseElseType(elseElement, parsingContext);
			}

			return new ConditionalRuleSetImpl(ifType, elseIfTypes, elseType);
		}
		return null;
	}

	public void parseRuleBlock(Element element, Object parsingContext,
			List<MappingRule> mappingRules, List<ConditionalRuleSet> condRules) {

		// Only a ParserContext yields metadata. For any other context, including a plain
		// MappingContext, the rules below get null as their context.
		Object metaData = null;
		if (parsingContext instanceof ParserContext) {
			metaData = ((ParserContext) parsingContext)
					.getObject(MappingContext.class);
		}
		List<Element> conditionalRuleSetElms = DOMUtils.getChildrenWithName(
				element, "http://www.galletro.com/caf/mapping1.0/conditional",
				"conditionalRuleSet");
		// Conditional rule sets are parsed first, recursing through the clause parsers into nested
		// blocks. The full parsingContext, not metaData, is passed on, so each deeper level can
		// extract the MappingContext again.
		for (Element elm : conditionalRuleSetElms) {
			ConditionalRuleSet crs = parseConditionalRuleSet(elm, parsingContext);
			if (crs != null)
				condRules.add(crs);
		}

		// Rule children are looked up with the overload that takes no namespace, unlike the
		// namespaced lookups above.
		List<Element> rules = DOMUtils.getChildrenWithName(element,
				"rule");

		for (Element elm : rules) {
			MappingRule mr = parseMappingRule(elm, metaData);
			if (mr != null) {
				mappingRules.add(mr);
			}
		}
	}

	/**
	 * An if clause needs a condition attribute. Its body is parsed like any rule block, and the
	 * raw condition text is kept in the block info beside the parsed form.
	 */
	public IfType parseIfType(Element element, Object parsingContext) {

		String condition = DOMUtils.getAttribute(element,
				"condition");

		if (condition != null) {
			List<MappingRule> mappingRules = new ArrayList<MappingRule>();
			List<ConditionalRuleSet> condRules = new ArrayList<ConditionalRuleSet>();
			parseRuleBlock(element, parsingContext, mappingRules, condRules);
			IfType ifClause = new IfTypeImpl(
					parseCondition(condition, parsingContext), mappingRules,
					condRules);
			setConditionalBlockInfo(element, condition, ifClause);
			return ifClause;
		} else {
			if (LOG.warnEnabled()) {
				LOG.warn(MessageFormatter.formatMessage(null,
						"CONDITIONAL_0004", null,
						MappingConstants.MAP_MESSAGES));
			}
			return null;
		}
	}

	/**
	 * Mirrors parseIfType for elseIf elements; a missing condition logs the same warning and
	 * returns null, so the clause is dropped.
	 */
	public ElseIfType parseElseIfType(Element element, Object parsingContext) {

		String condition = DOMUtils.getAttribute(element,
				"condition");
		if (condition != null) {
			List<MappingRule> mappingRules = new ArrayList<MappingRule>();
			List<ConditionalRuleSet> condRules = new ArrayList<ConditionalRuleSet>();
			parseRuleBlock(element, parsingContext, mappingRules, condRules);
			ElseIfType elseIfClause = new ElseIfTypeImpl(
					parseCondition(condition, parsingContext), mappingRules,
					condRules);
			setConditionalBlockInfo(element, condition, elseIfClause);
			return elseIfClause;
		} else {
			if (LOG.warnEnabled()) {
				LOG.warn(MessageFormatter.formatMessage(null,
						"CONDITIONAL_0004", null,
						MappingConstants.MAP_MESSAGES));
			}
			return null;
		}
	}

	/**
	 * An else has no condition, so its body is parsed unconditionally and its block info records
	 * null for the condition.
	 */
	public ElseType parseElseType(Element element, Object parsingContext) {
		List<MappingRule> mappingRules = new ArrayList<MappingRule>();
		List<ConditionalRuleSet> condRules = new ArrayList<ConditionalRuleSet>();

		parseRuleBlock(element, parsingContext, mappingRules, condRules);

		ElseType elseClause = new ElseTypeImpl(mappingRules, condRules);
		setConditionalBlockInfo(element, null, elseClause);

		return elseClause;

	}

	/**
	 * The QName, condition text and attributes stored here identify the block later, when the
	 * executor asks the rule log map for a per-block log map.
	 */
	protected void setConditionalBlockInfo(Element element, String condition,
			final ConditionalBlock block) {
		QName ruleQname = new QName(element.getNamespaceURI(),
				element.getLocalName());
		ConditionalBlockInfo info = new ConditionalBlockInfoImpl(ruleQname,
				condition, DOMUtils.getAttributes(element));
		block.setConditionalBlockInfo(info);
	}

	/**
	 * Converts the condition into an EL expression when the context is a
	 * MappingContext (or absent); otherwise the condition string is
	 * returned unchanged.
	 * @param condition
	 * @param parsingContext
	 * @return the parsed condition, or the condition string itself
	 */
	protected Object parseCondition(String condition, Object parsingContext) {
		// Starts as the raw string, so a context of any other type leaves the condition
		// unconverted and the evaluator receives a String.
		Object parsedCondition = condition;

		Object metaData = null;
		// A ParserContext is unwrapped to its MappingContext, while any other context is used as
		// the metadata itself. parseRuleBlock differs here, as it only unwraps a ParserContext.
		if (parsingContext instanceof ParserContext) {
			metaData = ((ParserContext) parsingContext)
					.getObject(MappingContext.class);
		} else {
			metaData = parsingContext;
		}

		if (metaData instanceof MappingContext || metaData == null) {

			// A null metadata still produces an EL expression, built with a null MappingContext.
			MappingContext mc = (MappingContext) metaData;
			parsedCondition = ELUtils.createELExpression(condition, mc);
		}
		return parsedCondition;
	}
}
