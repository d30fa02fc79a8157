package com.galletro.caf.service.mapping;

/**
 * A named value produced by a mapping rule, for example by a "constant" target.
 */
public interface Parameter {

	/**
	 * The key under which a ParameterMap stores this parameter.
	 */
	String getParameterName();

	void setParameterName(String name);

	Object getParameterValue();

	void setParameterValue(Object value);
}
