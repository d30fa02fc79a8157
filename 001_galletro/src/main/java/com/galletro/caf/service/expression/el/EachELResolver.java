package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.expression.ExpressionException;
import com.galletro.el.expression.foreach.ForEachProcessor;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.util.MappingConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.el.ELContext;

import org.w3c.dom.Node;

/**
 * <p>
 * ELResolver class to resolve each construct. This class resolves the each call.
 * </p>
 */
public class EachELResolver extends BaseELResolver {

	protected static final Logger LOG = Logger.getLogger(EachELResolver.class);
	private String EACH = "each";
	private String SOURCE_EACH = "source_each";
	private String TARGET_EACH = "target_each";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galletro.el.expression.BaseELResolver#isResolvable(java.lang.Object)
	 */
	protected boolean isResolvable(Object base) {
		return false;
	}

	/*
	 * Checks whether the property is "each" on a Collection, Node or Map base.
	 */
	protected boolean isResolvable(Object base, Object property) {
		// Only the "each" property, matched case-insensitively, is handled. A Node base is
		// iterated by processForEach as a collection holding just that node.
		if (((base instanceof Collection)) && property instanceof String) {
			return EACH.equalsIgnoreCase((String) property);
		}
		if ((base instanceof Node) && property instanceof String) {
			return EACH.equalsIgnoreCase((String) property);
		}
		if ((base instanceof Map) && property instanceof String) {
			return EACH.equalsIgnoreCase((String) property);
		}
		return isResolvable(base);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galletro.el.expression.BaseELResolver#getValue(javax.el.ELContext,
	 * java.lang.Object, java.lang.Object)
	 */
	public Object getValue(ELContext context, Object base, Object property) {

		Object result = null;

		if (LOG.debugEnabled()) {
			String[] args = { property == null ? null : property.toString(),
					base == null ? null : base.toString() };
			LOG.debug(MessageFormatter.formatMessage(null, "MAP010", args,
					MappingConstants.MAP_MESSAGES));
		}
		if (isResolvable(base, property)) { // verify the property is "each" on a supported base
			// Get the rule context.
			RuleContext ruleContext = ThreadLocalContexts
					.getThreadLocalContext("RULE_CONTEXT", RuleContext.class);

			// The iteration state lives in the rule context, so each cannot proceed without one.
			if (ruleContext == null) {
				// Throw an exception. We do not have a context to execute the rule in.
				if (LOG.debugEnabled()) {
					String str = MessageFormatter.formatMessage(null, "FOREACH_0004",
							new Object[] { EachELResolver.class.getName() },
							MappingConstants.MAP_MESSAGES);
					LOG.debug(str);
				}
				String str = MessageFormatter.formatMessage(null, "FOREACH_0006",
						new Object[] { EachELResolver.class.getName() },
						MappingConstants.MAP_MESSAGES);
				throw new ExpressionException(str);
			}
			// process foreach.
			result = processForEach(base, ruleContext);

			context.setPropertyResolved(true);
			if (LOG.debugEnabled()) {
				String[] args = { (String) property, base == null ? null : base.toString() };
				LOG.debug(MessageFormatter.formatMessage(null, "MAP014", args,
						MappingConstants.MAP_MESSAGES));
			}
		}
		return result;
	}

	/**
	 * Returns the next element of the collection and updates the foreach state of the rule
	 * context.
	 * 
	 * @param base
	 *            the collection or map to iterate over
	 * @param ruleContext
	 *            the current rule context
	 * @return the next element, or null if there is none
	 */
	@SuppressWarnings("unchecked")
	private Object processForEach(Object base, RuleContext ruleContext) {
		ForEachProcessor eachProcessor = (ForEachProcessor) ruleContext
				.getContextObject(ForEachProcessor.class);

		// A map is iterated over its entries.
		if (base instanceof Map) {
			// A map is iterated over its entries, and getValue returns Map.Entry objects.
			base = ((Map<?, ?>) base).entrySet();
		} else if (base instanceof Node) {
			// A node is iterated as a collection of one, as a one-node list would be.
			base = Collections.singletonList(base);
		}

		Collection<Object> collection = (Collection<Object>) base;
		Object result = null;

		// The processor tracks each collection by identity on a stack. Every call advances one
		// step, so evaluating the expression repeatedly walks the collection.
		if (eachProcessor == null) {

			// This is the first time through the each. Create a foreach processor and add the
			// appropriate property.
			eachProcessor = new ForEachProcessor();
			// Add the current stack.
			eachProcessor.pushOnStack(collection, null/* rule name */);
			// Add the each processor to the rule context.
			ruleContext.addContextObject(ForEachProcessor.class, eachProcessor);

		} else if (eachProcessor != null && !eachProcessor.containsCollection(collection)) {

			// For another collection that is not on the stack, put it on the stack
			eachProcessor.pushOnStack(collection, null/* rule name */);
		}

		if (eachProcessor.hasNext(collection)) {

			// we have something in the collection.
			try {
				result = eachProcessor.next(collection);
			} catch (NoSuchElementException ex) {
				result = null;
			}
			// After taking an element, the flags are updated: processing_foreach while elements
			// remain, done_processing_foreach once the last element is taken. The two flags are
			// kept mutually exclusive.
			if (eachProcessor.hasNext(collection)) {
				// There is still more to process in the foreach loop.
				ruleContext.addContextObject("processing_foreach", Boolean.TRUE);
				// Remove any "Done processing" object.
				Object doneForEachObj = ruleContext.getContextObject("done_processing_foreach");
				if (doneForEachObj instanceof Boolean && ((Boolean) doneForEachObj)) {
					// This should not be there. Remove the context object.
					ruleContext.removeContextObject("done_processing_foreach");
				}
			} else {
				// There is nothing more in the foreach. Remove the context object.
				ruleContext.removeContextObject("processing_foreach");
				ruleContext.addContextObject("done_processing_foreach", Boolean.TRUE);
			}
		} else {
			// There was nothing in the collection to begin with.
			result = null;
			// We are done. Remove the object.
			ruleContext.removeContextObject("processing_foreach");
			ruleContext.addContextObject("done_processing_foreach", Boolean.TRUE);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galletro.el.expression.BaseELResolver#setValue(javax.el.ELContext,
	 * java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	public void setValue(ELContext context, Object base, Object property, Object value) {
		return;
	}

}
