/*
 * Exercises rules with collection set to true, whose .each step runs the rule once per element of
 * a list, map, DOM node list or single node, with constant.append targets gathering each run's
 * result for a parent template. Groupcontext binds a name to the current item so child rules read
 * it through getGroupContext, and nested collection rules iterate inside their parent's current
 * item.
 */
package com.galletro.el.mapping;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** Rules with collection="true" iterating with .each over lists, maps and node lists, nested. */
public class CollectionRuleTest {

	@Test
	public void nestedCollectionRulesOverNodeLists() throws Exception {
		MappingFixture f = MappingFixture.order();
		// The outer rule fills $id and $lines; the inner collection rule runs once per item
		// element, and each run fills its own line template, whose text is appended to lines.
		f.run("<c:rule id='doc' target='${target.doc}'>"
				+ "<c:source><![CDATA[<order id=\"$id\">$lines</order>]]></c:source>"
				+ "<m:rule id='id' source='${input.FirstChildElementText.id}' target='${constant.id}'/>"
				+ "<c:rule id='lines' target='${constant.append.lines}' collection='true'"
				+ " groupcontext='it::${input.FirstChildElement.items.ChildElement.item.each}'>"
				+ "<c:source><![CDATA[<line n=\"$n\">$q</line>]]></c:source>"
				+ "<m:rule id='n' source='${getGroupContext.it.FirstChildElementText.name}' target='${constant.n}'/>"
				+ "<m:rule id='q' source='${getGroupContext.it.FirstChildElementText.qty}' target='${constant.q}'/>"
				+ "</c:rule></c:rule>"
				+ "<m:rule id='last' collection='true' target='${target.last}'"
				+ " source='${input.FirstChildElement.items.ChildElement.item.each.FirstChildElementText.name}'/>");
		// The last rule writes to a plain target rather than an appended one, so only the final
		// value stays: ink, the second item's name.
		assertEquals("<order id=\"42\"><line n=\"pen\">2</line><line n=\"ink\">5</line></order>", f.target.get("doc"));
		assertEquals("ink", f.target.get("last"));
	}

	@Test
	public void eachOverListsAndMaps() throws Exception {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("list", Arrays.asList("a", "b", "c"));
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		map.put("x", 1);
		map.put("y", 2);
		input.put("map", map);
		// An empty list makes rule e run zero times, so $e renders as nothing and leaves two
		// slashes side by side.
		input.put("none", Arrays.asList());
		input.put("node", MappingFixture.parse("<item><name>pen</name></item>").getDocumentElement());
		input.put("xml", Arrays.asList("<a>1</a>", "<a>2</a>"));
		MappingFixture f = new MappingFixture(input);
		f.run("<c:rule id='all' target='${target.all}'><c:source>$l/$m/$e/$n/$x</c:source>"
				+ "<m:rule id='l' collection='true' source='${input.list.each}' target='${constant.append.l}'/>"
				+ "<m:rule id='m' collection='true' source='${input.map.each.key}' target='${constant.append.m}'/>"
				+ "<m:rule id='e' collection='true' source='${input.none.each}' target='${constant.append.e}'/>"
				+ "<m:rule id='n' collection='true' source='${input.node.each.FirstChildElementText.name}'"
				+ " target='${constant.append.n}'/>"
				+ "<m:rule id='x' collection='true' source='${input.xml.each}' action='xpath' resource='string(/a)'"
				+ " target='${constant.append.x}'/>"
				+ "</c:rule>");
		// The map yields its keys x then y in insertion order, the single node yields pen, and
		// each XML string goes through string(/a), giving 1 and 2.
		assertEquals("abc/xy//pen/12", f.target.get("all"));
	}

	@Test
	public void eachThatYieldsNothingRendersNothing() throws Exception {
		MappingFixture f = new MappingFixture(MappingFixture.parse("<invoice>"
				+ "<line><sku>A</sku><lots><lot><no>L1</no><qty>3</qty></lot><lot><no>L2</no><qty>4</qty></lot></lots></line>"
				+ "<line><sku>C</sku><lots/></line>"
				+ "<line><sku>B</sku><lots><lot><no>L3</no><qty>1</qty></lot></lots></line></invoice>").getDocumentElement());
		// Three lines are iterated; the middle one has an empty lots element, so its inner
		// collection rule runs zero times and leaves empty brackets.
		f.run("<c:rule id='doc' target='${target.doc}'><c:source>$lines</c:source>"
				+ "<c:rule id='lines' target='${constant.append.lines}' collection='true'"
				+ " groupcontext='ln::${input.ChildElement.line.each}'><c:source>$sku [$lotList] </c:source>"
				+ "<m:rule id='sku' source='${getGroupContext.ln.FirstChildElementText.sku}' target='${constant.sku}'/>"
				+ "<c:rule id='lotList' target='${constant.append.lotList}' collection='true'"
				+ " groupcontext='lot::${getGroupContext.ln.FirstChildElement.lots.ChildElement.lot.each}'>"
				+ "<c:source>$no:$qty;</c:source>"
				+ "<m:rule id='no' source='${getGroupContext.lot.FirstChildElementText.no}' target='${constant.no}'/>"
				+ "<m:rule id='qty' source='${getGroupContext.lot.FirstChildElementText.qty}' target='${constant.qty}'/>"
				+ "</c:rule></c:rule></c:rule>"
				+ "<c:rule id='table' target='${target.table}'><c:source>rows=$rows|</c:source>"
				+ "<c:rule id='rows' target='${constant.append.rows}' collection='true'"
				+ " groupcontext='r::${input.ChildElement.none.each}'><c:source>[$x]</c:source>"
				+ "<m:rule id='x' source='${getGroupContext.r}' target='${constant.x}'/></c:rule></c:rule>");
		// Lots concatenate within their line, and each line ends with its template's trailing
		// space, hence the space at the very end.
		assertEquals("A [L1:3;L2:4;] C [] B [L3:1;] ", f.target.get("doc"));
		// An each over a missing element yields nothing, so rows stays empty while the surrounding
		// text still renders.
		assertEquals("rows=|", f.target.get("table"));
	}
}
