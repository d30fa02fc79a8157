package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.util.MappingConstants;
import com.galletro.el.util.xml.MappingActionExecutionException;
import com.galletro.el.util.xml.XFormUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Queue;

import net.sf.saxon.value.SequenceExtent;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XpathMappingAction class performs the Text 'toOutput' XPath mapping.
 * 
 * 
 */
public class XpathMappingAction extends BaseMappingAction implements
		MappingAction {

	private static final Logger LOG = Logger
			.getLogger(XpathMappingAction.class);

	/**
	 * 
	 * The doAction method implements the logic to take the 'toOutput'
	 * action for XPath Mapping: the xpath expression is applied on the
	 * input data.
	 * 
	 * 
	 * @param data
	 *            An Object containing the XML (string, node, stream or
	 *            bytes) on which the xpath has to be applied
	 * 
	 * @param resources
	 *            The resources here serve as the string representation of the
	 *            xpath expression.
	 * 
	 * @return Object containing the converted data
	 * 
	 * @throws MappingActionException
	 *             thrown when the error in mapping occurs.
	 * 
	 */
	@Override
	public Object doAction(Object data, String[] resources, MappingContext mctx)
			throws MappingActionException {
		// With no resources, the data is passed through unchanged; an empty array, by contrast,
		// fails at resources[0].
		if (resources == null) {
			if (LOG.debugEnabled()) {
				LOG.debug(MessageFormatter.formatMessage(null, "MAP0038", null,
						MappingConstants.MAP_MESSAGES));
			}
			return data;
		}
		if (LOG.debugEnabled()) {
			LOG.debug(MessageFormatter.formatMessage(null, "MAP020",
					resources, MappingConstants.MAP_MESSAGES));
		}

		// A node list that is not itself a node is applied through its first node, as the XML
		// navigation resolvers do with lists; an empty one is null data.
		if (data instanceof NodeList && !(data instanceof Node)) {
			data = ((NodeList) data).item(0);
		}

		// Null data falls through to the MAP0522 exception at the end.
		if (data != null) {
			XFormUtil xFormUtil = getXFormUtil(mctx);
			String xpathString = resources[0];

			// A one-element list is unwrapped to its element; lists of any other size reach the
			// unsupported-type branch.
			if (data instanceof List) {
				List<?> list = (List<?>) data;
				if (list.size() == 1) {
					data = list.get(0);
				}
			}
			
			if (data instanceof String) {
				try {
					SequenceExtent<?> xpathResult = xFormUtil.performXPath(
							(String) data, xpathString);
					Object outputFormat = getActionOutputFormat(mctx, data);
					return convertToReturnType(outputFormat, xpathResult);
				} catch (MappingActionExecutionException e) {
					// String input failures keep the executor's message, while the other branches
					// wrap failures as MAP0512 naming the xpath.
					throw new MappingActionException(e.getMessage(), e);
				}
			} else if (data instanceof Node || data instanceof NodeList) {
				try {
					SequenceExtent<?> xpathResult = xFormUtil.performXPath(
							(Node) data, xpathString);
					Object outputFormat = getActionOutputFormat(mctx, data);
					return convertToReturnType(outputFormat, xpathResult);
				} catch (MappingActionExecutionException e) {
					throw new MappingActionException(MessageFormatter
							.formatMessage(null, "MAP0512",
									new String[] { xpathString }, MappingConstants.MAP_MESSAGES), e);
				}
			} else if (data instanceof InputStream) {
				try {
					SequenceExtent<?> xpathResult = xFormUtil.performXPath(
							(InputStream) data, xpathString);
					Object outputFormat = getActionOutputFormat(mctx, data);
					return convertToReturnType(outputFormat, xpathResult);
				} catch (MappingActionExecutionException e) {
					throw new MappingActionException(MessageFormatter
							.formatMessage(null, "MAP0512",
									new String[] { xpathString }, MappingConstants.MAP_MESSAGES), e);
				}
			} else if (data instanceof byte[]) {
				try {
					SequenceExtent<?> xpathResult = xFormUtil.performXPath(
							(byte[]) data, xpathString);
					Object outputFormat = getActionOutputFormat(mctx, data);
					return convertToReturnType(outputFormat, xpathResult);
				} catch (MappingActionExecutionException e) {
					throw new MappingActionException(MessageFormatter
							.formatMessage(null, "MAP0512",
									new String[] { xpathString }, MappingConstants.MAP_MESSAGES), e);
				}
			} else {
				throw new MappingActionException(MessageFormatter
						.formatMessage(null, "MAP0520",
								new Object[] { data.getClass() }, MappingConstants.MAP_MESSAGES));

			}
		}
		throw new MappingActionException(MessageFormatter.formatMessage(null,
                "MAP0522", null, MappingConstants.MAP_MESSAGES));
}

	/**
	 * 
	 * Converts the result of the XPath to the requested return type.
	 * 
	 * 
	 * @param returnType
	 *            the type of result requested to be converted to
	 * 
	 * @param xpathResult
	 *            the intermediate result consisting of the XPath applied to the
	 *            data
	 * 
	 * @return Object representing the data in the specified return type
	 * 
	 * @throws MappingActionExecutionException
	 *             thrown when the conversion fails.
	 * 
	 */

	@SuppressWarnings("unchecked")
	protected Object convertToReturnType(Object returnType,
			SequenceExtent<?> xpathResult)
			throws MappingActionExecutionException {
		Object result = null;
		// Reference comparison works because getActionOutputFormat only ever returns the interned
		// "dom" and "string" literals.
		if (returnType == "dom") {
			result = XFormUtil.createDOMFromXPathValue(xpathResult);
		} else {
			result = XFormUtil.createStringFromXPathValue(xpathResult);
		}
		return result;
	}

	/**
	 * Configured value is matched case-insensitively; for example "DOM" yields "dom", and "xml"
	 * yields "string" with a warning.
	 */
	protected Object getActionOutputFormat(MappingContext mapContext,
			Object content) {
		Object outputFormat = null;
		if (mapContext != null) {
			outputFormat = mapContext.getObject("action_output_format");
		}
		if (outputFormat != null) {
			if (outputFormat.toString().equalsIgnoreCase("string")) {
				return "string";
			} else if (outputFormat.toString()
					.equalsIgnoreCase("dom")) {
				return "dom";
			} else {
				// When a per-rule queue is active, the warning is queued for the rule instead of
				// being logged. It is built only if warn logging is enabled.
				if (LOG.warnEnabled()) {
					String message = MessageFormatter
							.formatMessage(
									null,
									"MAP0538",
									new Object[] {
											"action_output_format",
											this.getClass().getName(), "string",
											"dom", outputFormat,
										 	"string" }, MappingConstants.MAP_MESSAGES);
					
					RulesLogMessageMap logMap = mapContext.getLogMapForCurrentRules();					
					Queue<LogMessageInfo> queue = logMap == null ? null : logMap.getCurrentRuleQueue();
					
					if (queue == null) {
						LOG.warn(message);
					} else {
						DefaultLogMessageInfo messageInfo = new DefaultLogMessageInfo(message,
								LogMessageInfo.Severity.WARN);
						
						queue.add(messageInfo);
					}
				}
				return "string";
			}
		} else {
			// With nothing configured, Node input defaults to DOM output and everything else to
			// string output.
			if (content instanceof Node) {
				return "dom";
			} else {
				return "string";
			}
		}
	}
}
