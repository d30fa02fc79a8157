package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.expression.ExpressionActionExecutor;

import javax.el.ELContext;

/**
 * This class is responsible for retrieving a group context from a specified name.
 */
public class GroupContextELResolver extends BaseELResolver {

	protected static final Logger LOG = Logger.getLogger(GroupContextELResolver.class);

	// The well known property name which can be used to retrieve this resolver.
	public static String GET_GROUP_CONTEXT = "getGroupContext";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galletro.el.expression.BaseELResolver#isResolvable(java.lang.Object)
	 */
	protected boolean isResolvable(Object base) {
		return base != null && (base instanceof GroupContextELResolver);
	}

	protected boolean isResolvable(Object base, Object property) {

		// The first step, getGroupContext with no base, returns this resolver itself. The
		// following name property then looks up the group context by that name.
		if (base == null && GET_GROUP_CONTEXT.equals(property)) {
			return true;
		}

		// Any String property is treated as a group context name once the base is this resolver.
		return isResolvable(base) && property instanceof String;
	}

	public Object getValue(ELContext context, Object base, Object property) {

		if (isResolvable(base, property)) {

			Object result = null;
			if (base == null) {
				// If the base is null and the property is the specified name, then we will just
				// return this GroupContextELResolver, which could be used to look up an actual
				// group context.
				result = this;
			} else {
				// Use the property (which is the name of the group context) to try to look up.
				result = ExpressionActionExecutor.getGroupContext((String) property);
			}

			context.setPropertyResolved(true);

			return result;
		}

		// This resolver does not handle this value.
		return null;
	}

	public void setValue(ELContext context, Object base, Object property, Object value) {

		// nothing to do.
	}

	/**
	 * This uses the Java bean convention to allow use of brackets unlike the above syntax.
	 */
	public Object getGroupContext(String name) {
		// Bean-style accessor, so the name can be given in brackets, for example
		// getGroupContext["name"].
		return ExpressionActionExecutor.getGroupContext(name);
	}
}
