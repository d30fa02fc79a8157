package com.galletro.el.mapping;

import com.galletro.el.mapping.model.MappingRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rules of a MappingManager, in the order added.
 */
public class MappingRuleList {

	private final List<MappingRule> rules = new ArrayList<MappingRule>();

	public void addRule(MappingRule rule) {
		rules.add(rule);
	}

	/**
	 * Iterates the live list; adding a rule meanwhile makes the next iterator call fail.
	 */
	public Iterator<MappingRule> getRules() {
		return rules.iterator();
	}
}
