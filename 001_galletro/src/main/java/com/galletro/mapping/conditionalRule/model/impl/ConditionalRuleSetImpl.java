/*
 * Holds one if block, its elseIf blocks in list order and an optional else block, exactly as
 * passed; this class only stores them and does not choose which block runs.
 */
package com.galletro.mapping.conditionalRule.model.impl;

import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet;

import java.util.List;

/**
 * The default implementation of ConditionalRuleSet.
 */
public class ConditionalRuleSetImpl implements ConditionalRuleSet {

	private final IfType ifType;
	private final List<ElseIfType> elseIfTypes;
	/**
	 * Null when the rule set has no else block.
	 */
	private final ElseType elseType;

	public ConditionalRuleSetImpl(IfType ifType, List<ElseIfType> elseIfTypes, ElseType elseType) {
		this.ifType = ifType;
		this.elseIfTypes = elseIfTypes;
		this.elseType = elseType;
	}

	public IfType getIf() {
		return ifType;
	}

	public List<ElseIfType> getElseIf() {
		return elseIfTypes;
	}

	public ElseType getElse() {
		return elseType;
	}
}
