package com.galletro.caf.service.mapping;

/**
 * Parameters by name.
 */
public interface ParameterMap {

	/**
	 * @return the parameter of that name, or null
	 */
	Parameter getParameter(String name);

	/**
	 * Adds the parameter under its name, replacing any parameter of the same name.
	 */
	void addParameter(Parameter parameter);
}
