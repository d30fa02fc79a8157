/*
 * Reads order.xml into a namespace-aware DOM, maps it with the rules of order-mapping.xml, and
 * prints what the rules wrote into a plain map. The expression context exposes the order's root
 * element as the variable source.input and the map as result.target. The MappingContext is
 * configured and put into the ParserContext before the rule set is parsed, so the parser has it.
 * The one MappingManager is shared by the parser and the executor.
 */
package com.galletro.examples;

import com.galletro.el.expression.ExpressionContextFactoryHelper;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingManager;
import com.galletro.mapping.conditionalRule.model.AdaptersRuleSet;
import com.galletro.mapping.conditionalRule.processing.ParserContext;
import com.galletro.mapping.conditionalRule.processing.impl.AdaptersRuleSetParser;
import com.galletro.mapping.conditionalRule.processing.impl.ConditionalRuleSetExecutorImpl;
import com.galletro.mapping.conditionalRule.processing.impl.ExpressionBasedConditionEvaluator;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.el.MapELResolver;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Maps order.xml with the rules of order-mapping.xml into a map, and prints what each rule produced.
 */
public class MappingExample {

	public static void main(String[] args) throws Exception {
		Document order = parse(read("order.xml"));

		// The target is the caller's map, written through javax.el's writable MapELResolver.
		Map<String, Object> target = new LinkedHashMap<String, Object>();
		ExpressionContextFactoryHelper helper = new ExpressionContextFactoryHelper();
		// The false argument makes the resolver writable, so target expressions can set entries of
		// the map; the name "result" is the one listed in setTargetResolvers below.
		helper.addResolver("result", new MapELResolver(false));
		Map<String, Map<String, Object>> variables = new HashMap<String, Map<String, Object>>();
		// The singleton maps only fix which variables exist; the DOM element and the target map
		// they hold stay mutable, which the target side needs.
		variables.put("source", Collections.<String, Object> singletonMap("input", order.getDocumentElement()));
		variables.put("result", Collections.<String, Object> singletonMap("target", target));
		helper.setVariables(variables);

		// Resolver, variable and method types: "xml", "each", "groupcontext", "constant" and "string"
		// are the engine's own (META-INF/com/raldemex/1padapters), the others are registered above.
		MappingContext context = new MappingContext();
		context.setExpressionContextFactoryHelper(helper);
		// Each name here has to match either an engine-provided type or a name registered on the
		// helper above ("result").
		context.setSourceResolvers(new String[] { "xml", "each", "groupcontext" });
		context.setSourceVariables(new String[] { "source" });
		context.setSourceMethods(new String[] { "string" });
		context.setTargetResolvers(new String[] { "result", "constant" });
		context.setTargetVariables(new String[] { "result" });

		// The stylesheet is passed as the URL string of order.xsl found next to this class;
		// getResource gives null if it is missing, and toString then throws.
		String mapping = read("order-mapping.xml").replace("@STYLESHEET@",
				MappingExample.class.getResource("order.xsl").toString());
		ParserContext parserContext = new ParserContext();
		parserContext.addObject(MappingContext.class, context);
		// The rule set is parsed against this manager, and the executor below is given the same
		// one.
		MappingManager manager = new MappingManager();
		AdaptersRuleSet ruleSet = new AdaptersRuleSetParser(manager)
				.parseRuleSet(parse(mapping).getDocumentElement(), parserContext);

		new ConditionalRuleSetExecutorImpl(manager, new ExpressionBasedConditionEvaluator())
				.executeRuleSet(ruleSet, context);

		// LinkedHashMap keeps insertion order, so entries print in the order the rules wrote them.
		for (Map.Entry<String, Object> entry : target.entrySet()) {
			System.out.println(entry.getKey() + " = " + entry.getValue());
		}
	}

	private static String read(String name) throws Exception {
		// The name is resolved relative to this class's package; a missing resource gives null and
		// fails at readAllBytes.
		try (InputStream in = MappingExample.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
