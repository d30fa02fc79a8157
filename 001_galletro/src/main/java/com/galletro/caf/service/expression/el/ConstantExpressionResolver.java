package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.caf.service.mapping.DefaultParameter;
import com.galletro.caf.service.mapping.DefaultParameterMap;
import com.galletro.caf.service.mapping.Parameter;
import com.galletro.caf.service.mapping.ParameterMap;
import com.galletro.caf.util.ClassUtils;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.caf.util.string.StringUtil;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.expression.foreach.EachValueHolder;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.util.MappingConstants;

import javax.el.ELContext;

/**
 * This class is an ELResolver for instances of javax.el.ELResolver using the well known name of
 * either "constant" or "constant.append". Note: This only works in the set direction. The "constant"
 * syntax sets a parameter in the ParameterMap of the rule context.
 */
public class ConstantExpressionResolver extends BaseELResolver {

	private static Logger LOG = Logger.getLogger(ConstantExpressionResolver.class);

	/**
	 * The append marker string uses an underscore. The "append" property is what maps onto it in
	 * getValue.
	 */
	private String CONSTANT = "constant";
	private String CONSTANT_APPEND = "constant_append";
	private String APPEND = "append";

	/**
	 * Checks whether the supplied base is an instance of "constant".
	 * 
	 * @param base
	 *            The bean to be checked
	 * @return true for interfaces of the well known name "constant" or "constant.append"
	 */
	protected boolean isResolvable(Object base) {
		// Both marker strings are resolvable, so setValue acts on "constant" and "constant_append"
		// bases.
		return (base != null && base.equals(CONSTANT)) ||
				(base != null && base.equals(CONSTANT_APPEND));
	}

	/**
	 * Checks whether the supplied base and property are resolvable
	 * 
	 * @param base
	 *            The bean to be checked.
	 * @param property
	 *            The property of the base to be checked.
	 * @return true if this resolver can handle the supplied base and property.
	 */
	protected boolean isResolvable(Object base, Object property) {

		// This needs to be true to set constants.
		if (base == null && CONSTANT.equals(property)) {
			return true;
		}

		return isResolvable(base);
	}

	/**
	 * Retrieves the value from the supplied base.
	 * 
	 * @param context
	 *            The context of this evaluation
	 * @param base
	 *            Supplied bean
	 * @param property
	 *            The property of the base to be returned
	 * @return the "constant" or "constant_append" marker, or null
	 */
	public Object getValue(ELContext context, Object base, Object property) {

		Object result = null;

		if (isResolvable(base, property)) {

			if (base == null) {

				// Any property accepted with a null base returns the constant marker, whatever the
				// property is.
				result = CONSTANT;

			} else if (base.equals(CONSTANT) && (property instanceof String)) {

				// Any property on "constant" other than "append" yields null and is left
				// unresolved.
				if (property.equals(APPEND)) {
					result = CONSTANT_APPEND;
				}
			}
		}

		if (result != null) {
			context.setPropertyResolved(true);
		}

		return result;
	}

	/**
	 * Sets the values of the supplied base if possible.
	 * 
	 * @param context
	 *            The context of this evaluation
	 * @param base
	 *            Supplied bean
	 * @param property
	 *            The property of the base to be set
	 * @param value
	 *            The value of the property
	 */
	@SuppressWarnings("unchecked")
	public void setValue(ELContext context, Object base, Object property, Object value) {

		if (LOG.debugEnabled()) {

			String[] args = {
					(String) property,
					base == null ? null : base.toString(),
					value == null ? null : value.toString() };
			LOG.debug(MessageFormatter.formatMessage(null, "MAP012", args,
					MappingConstants.MAP_MESSAGES));
		}

		if (isResolvable(context, base, property)) {

			// Values that come from an each iteration are unwrapped first, so the element itself
			// is stored.
			if (value instanceof EachValueHolder) {
				EachValueHolder valueHolder = (EachValueHolder) value;
				value = valueHolder.getValue();
			}
			// Wrapper types such as Integer are stored as they are. Every other non-null value is
			// converted to its string form.
			if (value != null && !ClassUtils.isWrapperType(value.getClass())) {
				StringUtil stringUtil = new StringUtil();
				value = stringUtil.objectToString(value);
			}

			if (base != null) {
				if (base.equals(CONSTANT)) {
					// Assumes a RULE_CONTEXT is bound to the current thread. Without one, the next
					// call throws a NullPointerException.
					RuleContext ruleContext = ThreadLocalContexts
							.getThreadLocalContext("RULE_CONTEXT",
									RuleContext.class);

					// Get the ParameterMap of the rule context, creating it if needed
					ParameterMap paramMap = (ParameterMap) ruleContext
							.getContextObject(ParameterMap.class);
					// The ParameterMap is created lazily and registered, so later rules in the
					// same context see the same parameters.
					if (paramMap == null) {
						paramMap = new DefaultParameterMap();
						ruleContext.addContextObject(ParameterMap.class, paramMap);
					}
					if (property instanceof String) {
						String name = (String) property;
						Parameter param = paramMap.getParameter(name);
						if (param == null) {
							param = new DefaultParameter();
							param.setParameterName(name);
							param.setParameterValue(value);
							paramMap.addParameter(param);
						} else {
							// An existing parameter is overwritten, so the last value set wins.
							param.setParameterValue(value);
						}

						context.setPropertyResolved(true);
					}
				} else if (base.equals(CONSTANT_APPEND)) {
					RuleContext ruleContext = ThreadLocalContexts
							.getThreadLocalContext("RULE_CONTEXT",
									RuleContext.class);

					// Get the ParameterMap of the rule context, creating it if needed
					ParameterMap paramMap = (ParameterMap) ruleContext
							.getContextObject(ParameterMap.class);
					if (paramMap == null) {
						paramMap = new DefaultParameterMap();
						ruleContext.addContextObject(ParameterMap.class, paramMap);
					}
					if (property instanceof String) {
						Object objToAppend = value;
						String name = (String) property;
						Parameter param = paramMap.getParameter(name);
						if (param == null) {
							param = new DefaultParameter();
							param.setParameterName(name);
							param.setParameterValue(objToAppend);
							paramMap.addParameter(param);
						} else {
							// Datatypes for datamember of param and value needs to be checked.
							Object paramObject = param.getParameterValue();
							// The append joins the string forms of the old and new values. If
							// either side is null, the stored value stays as it is. For example,
							// "ab" plus "c" becomes "abc".
							if (paramObject != null && objToAppend != null) {
								StringBuffer stringBuffer = new StringBuffer();
								stringBuffer.append(paramObject);
								stringBuffer.append(objToAppend);
								// The stored value becomes a StringBuffer, not a String, after the
								// first append.
								param.setParameterValue(stringBuffer);
							}
						}
						context.setPropertyResolved(true);
					}
				}
			}
		}
	}
}
