/*
 * Checks that ResolverLoader reads EL resolver groups and method groups from properties files, and
 * that loaded methods, once added to a mapping context's expression factory helper and named among
 * its source methods, can be called from rule expressions.
 */
package com.galletro.caf.service.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galletro.el.expression.ExpressionContext;
import com.galletro.el.expression.ExpressionContextFactoryHelper;
import com.galletro.el.mapping.MappingFixture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.el.ELResolver;

import org.junit.Test;

/** Resolver and method groups loaded by ResolverLoader and registered for rules. */
public class ResolverLoaderTest {

	private static final String DIR = "com/galletro/caf/service/mapping/";

	@Test
	public void loadsGroupsAndRulesCallTheirFunctions() throws Exception {
		ResolverLoader loader = new ResolverLoader();
		Map<String, List<ELResolver>> resolvers = loader.loadResolvers(DIR + "test-elresolvers.properties");
		// The resolver file defines exactly one group, maps, with two resolvers: the first reports
		// a map key as read-only, the second reports a list index as writable.
		assertEquals(new HashSet<String>(Arrays.asList("maps")), resolvers.keySet());
		List<ELResolver> maps = resolvers.get("maps");
		assertEquals(2, maps.size());
		ExpressionContext context = new ExpressionContext();
		assertTrue(maps.get(0).isReadOnly(context, new HashMap<String, Object>(), "k"));
		assertFalse(maps.get(1).isReadOnly(context, new ArrayList<Object>(Arrays.asList("a")), 0));

		Map<String, Map<String, Method>> methods = loader.loadMethods(DIR + "test-elmethods.properties");
		assertEquals(new HashSet<String>(Arrays.asList("f:max", "abs")), methods.get("fn").keySet());

		MappingFixture f = MappingFixture.order();
		ExpressionContextFactoryHelper helper = f.context.getExpressionContextFactoryHelper();
		// Rule c relies on the string group for str:trim, while rules a and b rely on the loaded
		// fn group, both as f:max and as the unprefixed abs.
		helper.addMethods("fn", methods.get("fn"));
		f.context.setSourceMethods(new String[] { "string", "fn" });
		f.run("<m:rule id='a' source='${f:max(2, input.FirstChildElementText.id)}' target='${target.a}'/>"
				+ "<m:rule id='b' source='${abs(-1.5)}' target='${target.b}'/>"
				+ "<m:rule id='c' source='${str:trim(input.FirstChildElementText.customer)}' target='${target.c}'/>");
		// The order's id is 42, so max(2, 42) gives 42; abs(-1.5) gives 1.5; trim turns the
		// customer text " Ann " into Ann.
		assertEquals(42, f.target.get("a"));
		assertEquals(1.5, f.target.get("b"));
		assertEquals("Ann", f.target.get("c"));
	}
}
