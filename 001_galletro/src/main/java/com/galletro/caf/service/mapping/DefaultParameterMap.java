package com.galletro.caf.service.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The default implementation of ParameterMap, keeping the parameters in the order added.
 */
public class DefaultParameterMap implements ParameterMap {

	private final Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();

	public Parameter getParameter(String name) {
		return parameters.get(name);
	}

	public void addParameter(Parameter parameter) {
		// Replacing a parameter of the same name keeps the old parameter's position in the order.
		parameters.put(parameter.getParameterName(), parameter);
	}

	public String toString() {
		return parameters.values().toString();
	}
}
