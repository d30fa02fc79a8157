/*
 * Applies an XSLT stylesheet, named by the first resource URI, to XML given as a String, DOM Node,
 * InputStream or byte array, and returns the result inside a one-element list. Before
 * transforming, doAction unwraps a single-element list and reads the output format and a
 * multithreading flag from the mapping context. Bad input, transform failures and unsupported
 * content types all end in MappingActionException.
 */
package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.util.MappingConstants;
import com.galletro.el.util.xml.MappingActionExecutionException;
import com.galletro.el.util.xml.XFormUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The XsltMappingAction class performs the Transform text (XSLT) mapping.
 * 
 * 
 */
public class XsltMappingAction extends BaseMappingAction implements
		MappingAction {

	private static final Logger LOG = Logger.getLogger(
			XsltMappingAction.class);

	/**
	 * 
	 * The doAction method implements the logic to take the 'toOutput' action
	 * for XSLT Mapping: the xslt is applied on the input data.
	 * 
	 * 
	 * @param content
	 *            An Object containing the XML (string, node, stream or
	 *            bytes) on which transformation has to be applied
	 * 
	 * @param xsltURI
	 *            The resources here serve as the URI of the xslt to apply;
	 *            only the first entry is used.
	 * 
	 * @return a List containing the converted data
	 * 
	 * @throws MappingActionException
	 *             thrown when the error in mapping occurs.
	 * 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object doAction(Object content, String[] xsltURI,
			MappingContext mctx) throws MappingActionException {

		// Null content is rejected first, so the later toString and getClass calls on content
		// never see null.
		if (content == null) {
			throw new MappingActionException(MessageFormatter.formatMessage(
					null, "MAP0532", null, MappingConstants.MAP_MESSAGES));
		}

		// at least one xslt URI is required
		if (xsltURI == null || xsltURI.length == 0) {
			// Only the first URI is ever read below; extra entries are ignored, and an empty array
			// is rejected just like null.
			throw new MappingActionException(MessageFormatter.formatMessage(
					null, "MAP0534", null, MappingConstants.MAP_MESSAGES));
		}

		// A List with zero or several elements stays a List and, unless it is also one of the
		// handled types, falls through to the unsupported-type exception at the end.
		if (content instanceof List) {
			List<?> list = (List<?>) content;
			if (list.size() == 1) {
				content = list.get(0);
			}
		}

		if (LOG.debugEnabled()) {
			LOG
					.debug(MessageFormatter.formatMessage(
							null,
							"MAP0536",
							new String[] { xsltURI[0], content.toString() },  MappingConstants.MAP_MESSAGES));
		}

		XFormUtil xFormUtil = getXFormUtil(null);
		// The format is derived after unwrapping, so a one-element list holding a Node defaults to
		// dom rather than string.
		Object outputFormat = getActionOutputFormat(mctx, content);

		boolean isOptimizedForMultiThreaded = false;
		Boolean OptimizeForMultiThreadedEnvironmentProperty = (Boolean) mctx
				.getObject("OptimizeForMultiThreadedEnvironment");
		// Only a Boolean true under this key sets the flag; an absent key or false leaves it off.
		if (OptimizeForMultiThreadedEnvironmentProperty != null
				&& OptimizeForMultiThreadedEnvironmentProperty.equals(true)) {
			isOptimizedForMultiThreaded = true;
		}

		if (content instanceof String) {
			try {
				Object result = xFormUtil.performXSLTfromURI((String) content,
						xsltURI[0], outputFormat, isOptimizedForMultiThreaded);
				// Each successful branch wraps the single transform result in a new one-element
				// list, which is the method's return shape.
				List<Object> list = new ArrayList<Object>();
				list.add(result);
				return list;
			} catch (MappingActionExecutionException e) {
				throw new MappingActionException(MessageFormatter.formatMessage(
						null, "MAP0514",
								new String[] { xsltURI[0], content.toString() }, MappingConstants.MAP_MESSAGES), e);
			} catch (Throwable e) {
				// Any other failure, including Errors, is also caught and reported under a
				// separate message code.
				throw new MappingActionException(MessageFormatter.formatMessage(
						null, "MAP0526",
								new String[] { xsltURI[0], content.toString() }, MappingConstants.MAP_MESSAGES), e);
			}
		} else if (content instanceof Node | content instanceof InputStream
				| content instanceof byte[]) {
			try {
				Object result = null;
				if (content instanceof Node) {
					result = xFormUtil.performXSLTfromURI((Node) content,
							xsltURI[0], outputFormat, isOptimizedForMultiThreaded);
				} else {
					// Streams and byte arrays are both wrapped as a SAXSource so that one
					// transform overload serves them; the stream is not closed here.
					SAXSource source;
					if (content instanceof InputStream) {
						source = new SAXSource(
								new InputSource((InputStream) content));
					} else {
						source = new SAXSource(new InputSource(
								new ByteArrayInputStream((byte[]) content)));
					}
					result = xFormUtil.performXSLTfromURI(source, xsltURI[0],
							outputFormat, isOptimizedForMultiThreaded);
				}
				List<Object> list = new ArrayList<Object>();
				list.add(result);
				return list;
			} catch (MappingActionExecutionException e) {
				// Unlike the String branch, these messages name the content's class instead of
				// printing the content itself.
				throw new MappingActionException(MessageFormatter.formatMessage(
						null, "MAP0528",
								new String[] { xsltURI[0],
										content.getClass().getName() }, MappingConstants.MAP_MESSAGES), e);
			} catch (Throwable e) {
				throw new MappingActionException(MessageFormatter.formatMessage(
						null, "MAP0530",
								new String[] { xsltURI[0],
										content.getClass().getName() }, MappingConstants.MAP_MESSAGES), e);
			}
		}

		// Reached for content of any unhandled type, including a List whose size is not one.
		throw new MappingActionException(MessageFormatter.formatMessage(null,
                "MAP0524", new String[] { content.getClass().getName() },
                MappingConstants.MAP_MESSAGES));
	}

	protected Object getActionOutputFormat(MappingContext mapContext,
			Object content) {
		Object outputFormat = null;
		if (mapContext != null) {
			outputFormat = mapContext.getObject("action_output_format");
		}
		// Values are matched case-insensitively, so DOM or String are accepted; an empty value
		// falls back to the content-based default as if it were unset.
		if (outputFormat != null) {
			if (outputFormat.toString().equalsIgnoreCase("string")) {
				return "string";
			} else if (outputFormat.toString()
					.equalsIgnoreCase("dom")) {
				return "dom";
			} else if (outputFormat.toString().equals("")) {
				return getDefaultActionOutputFormat(content);
			} else {

				if (LOG.warnEnabled()) {

					String message = MessageFormatter
							.formatMessage(
									null,
									"MAP0538",
									new Object[] {
											"action_output_format",
											this.getClass().getName(),
											"string", "dom",
											outputFormat, "string" }, MappingConstants.MAP_MESSAGES);
					
					// mapContext cannot be null here, since a non-null format can only come from
					// it.
					RulesLogMessageMap logMap = mapContext.getLogMapForCurrentRules();					
					// The warning is built only when warn logging is on, then joins the current
					// rule's queue if the rule loop installed one, or else is logged directly.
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
			return getDefaultActionOutputFormat(content);
		}
	}

	private Object getDefaultActionOutputFormat(Object content) {
		if (content instanceof Node) {
			return "dom";
		} else {
			return "string";
		}
	}

	private String toString(Object content, String xsltURI) {
		return "Transformation using XSLT `" + xsltURI + "` for " + content;
	}
}
