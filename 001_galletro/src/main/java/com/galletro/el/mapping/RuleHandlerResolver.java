package com.galletro.el.mapping;

import javax.xml.namespace.QName;

/**
 * Finds the rule handler of a rule element name.
 */
public interface RuleHandlerResolver {

	/**
	 * @return the handler, or null when none is known for the name
	 */
	RuleHandler resolve(QName qName) throws RuleHandlerNotFoundException;
}
