package com.galletro.el.mapping;

/**
 * Turns the source value of a rule into the value set on its target.
 */
public interface MappingAction {

	/**
	 * @param data
	 *            the source value
	 * @param resources
	 *            the resources of the rule, such as an XPath expression or a stylesheet URI
	 * @param mctx
	 *            the mapping context
	 * @return the value for the target
	 */
	Object doAction(Object data, String[] resources, MappingContext mctx) throws MappingActionException;
}
