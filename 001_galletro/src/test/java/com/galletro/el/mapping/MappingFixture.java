package com.galletro.el.mapping;

import com.galletro.el.expression.ExpressionContextFactoryHelper;
import com.galletro.el.mapping.log.RulesLogMessageMap;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.el.MapELResolver;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * What a caller of the mapping engine sets up: a MappingContext whose source variable "input"
 * holds the input, and whose writable target "target" is a Map owned by the caller.
 */
public class MappingFixture {

	/**
	 * The spaces around Ann let tests tell raw text from trimmed text. Id 42 feeds the arithmetic
	 * test, and the item names with quantities 2 and 5 feed the map checks.
	 */
	public static final String ORDER = "<order><id>42</id><customer> Ann </customer><items>"
			+ "<item><name>pen</name><qty>2</qty></item><item><name>ink</name><qty>5</qty></item></items></order>";

	/**
	 * This map is owned by the caller and written by the "target" resolver. Tests read rule
	 * results straight from it.
	 */
	public final Map<String, Object> target = new LinkedHashMap<String, Object>();
	public final MappingContext context = new MappingContext();

	public MappingFixture(Object input) {
		ExpressionContextFactoryHelper helper = new ExpressionContextFactoryHelper();
		// Passing false makes the resolver writable, so a target like ${target.a} can be assigned
		// to.
		helper.addResolver("target", new MapELResolver(false));
		Map<String, Map<String, Object>> variables = new HashMap<String, Map<String, Object>>();
		// Group "in" is listed as a source variable below, which is how source expressions see
		// ${input}.
		variables.put("in", Collections.singletonMap("input", input));
		// Group "out" is listed as a target variable below, which is how target expressions see
		// ${target}.
		variables.put("out", Collections.<String, Object> singletonMap("target", target));
		helper.setVariables(variables);
		context.setExpressionContextFactoryHelper(helper);
		// Sources and targets get separate resolver, variable and method lists. The "constant"
		// target is where the inner rules of complex rules put their values.
		context.setSourceResolvers(new String[] { "xml", "each", "groupcontext" });
		context.setSourceVariables(new String[] { "in" });
		context.setSourceMethods(new String[] { "string" });
		context.setTargetResolvers(new String[] { "target", "constant" });
		context.setTargetVariables(new String[] { "out" });
	}

	/** A fixture over the ORDER document's root element. */
	public static MappingFixture order() throws Exception {
		return new MappingFixture(parse(ORDER).getDocumentElement());
	}

	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required. Without it an element has no local name, and handler
		// lookup fails on the prefixed name.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** The rule elements of a mapping body, with m: (simple) and c: (complex) declared. */
	public static List<Element> elements(String body) throws Exception {
		// The body is wrapped in a root that declares the m, c and k prefixes, so rule snippets
		// can use them without declaring them.
		Element root = parse("<m:rules xmlns:m='http://www.raldemex.com/schema/mapping/1.0'"
				+ " xmlns:c='http://www.raldemex.com/schema/mapping/complex/1.0'"
				+ " xmlns:k='http://www.galletro.com/caf/mapping1.0/conditional'>" + body + "</m:rules>")
				.getDocumentElement();
		List<Element> list = new ArrayList<Element>();
		// Only element children are kept, so list indices match rule order even when text sits
		// between the rules.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** Has the rule messages queued in a new log map instead of logged. */
	public RulesLogMessageMap queueMessages() {
		RulesLogMessageMap logMap = new RulesLogMessageMap();
		// From here on, rule messages are queued per rule in logMap, where tests can read them
		// after run.
		context.setLogMapForCurrentRules(logMap);
		return logMap;
	}

	/** Parses the rules into a new MappingManager and runs them. */
	public MappingManager run(String body) throws Exception {
		// Each call uses a new manager, so rules from earlier calls are not run again. The context
		// and target map are shared, so earlier results stay.
		MappingManager manager = new MappingManager();
		for (Element e : elements(body)) {
			manager.createMap(e, context);
		}
		manager.executeMap(context);
		return manager;
	}
}
