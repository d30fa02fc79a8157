/*
 * Records a conditional block's element name, condition text and attributes, and renders them as
 * one line of text for messages.
 */
package com.galletro.mapping.conditionalRule.model.impl;

import com.galletro.mapping.conditionalRule.model.ConditionalBlockInfo;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The default implementation of ConditionalBlockInfo.
 */
public class ConditionalBlockInfoImpl implements ConditionalBlockInfo {

	private final QName qName;
	private final String condition;
	private final Map<String, String> attributes;

	public ConditionalBlockInfoImpl(QName qName, String condition, Map<String, String> attributes) {
		this.qName = qName;
		this.condition = condition;
		this.attributes = attributes;
	}

	public String toString() {
		// E.g. element if, condition x>1 and attributes {id=a} give "if condition=x>1 {id=a}"; a
		// null condition drops the middle part.
		return qName.getLocalPart() + (condition == null ? "" : " condition=" + condition) + " " + attributes;
	}
}
