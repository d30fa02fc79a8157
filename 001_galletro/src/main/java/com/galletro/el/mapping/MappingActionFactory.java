package com.galletro.el.mapping;

import com.galletro.caf.util.ClassUtils;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

/**
 * Gives the mapping action of a rule's action name: none (empty) for the identity mapping,
 * "xpath", "xslt", or the class name of a MappingAction with a public no-argument constructor.
 */
public class MappingActionFactory {

	public static MappingAction getMappingAction(String actionStr) {
		if (actionStr == null || actionStr.length() == 0) {
			return new NoMappingAction();
		}
		// The built-in names match in any case; any other name is taken as a class name.
		if (actionStr.equalsIgnoreCase("xpath")) {
			return new XpathMappingAction();
		}
		if (actionStr.equalsIgnoreCase("xslt")) {
			return new XsltMappingAction();
		}
		// A class that is not found or is not a MappingAction becomes an IllegalArgumentException
		// with MAP0540, keeping the cause.
		try {
			return (MappingAction) ClassUtils.instantiateClass(ClassUtils.forName(actionStr, null));
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IllegalArgumentException(MessageFormatter.formatMessage(null, "MAP0540",
					new Object[] { actionStr }, MappingConstants.MAP_MESSAGES), e);
		}
	}
}
