package com.galletro.el.mapping;

/**
 * Objects by key for one run of one rule, such as its ParameterMap, its ForEachProcessor and the
 * "processing_foreach" flags.
 */
public interface RuleContext {

	/**
	 * Keys are any objects, such as the string "processing_foreach".
	 */
	void addContextObject(Object contextKey, Object context);

	Object getContextObject(Object contextKey);

	Object removeContextObject(Object contextKey);

	void clear();
}
