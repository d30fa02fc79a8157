package com.galletro.el.mapping;

import com.galletro.el.expression.ExpressionContextFactoryHelper;
import com.galletro.el.mapping.log.RulesLogMessageMap;

import java.util.HashMap;
import java.util.Map;

/**
 * What a mapping runs with: the resolver, variable and method types of the source and target
 * expressions, the helper holding locally registered types, objects by key (such as Properties,
 * "GLOBAL_NAMESPACE_MAP", "action_output_format" or "OptimizeForMultiThreadedEnvironment"),
 * and the log maps that collect rule messages instead of the log.
 */
public class MappingContext {

	/**
	 * Keys are strings or class objects, such as XFormCacheRepository.class, matched by equals.
	 * Null keys and null values are accepted.
	 */
	private final Map<Object, Object> objects = new HashMap<Object, Object>();

	/**
	 * The type arrays are held as given, not copied, so later changes to a passed array show
	 * through.
	 */
	private String[] sourceResolvers;
	private String[] sourceVariables;
	private String[] sourceMethods;
	private String[] targetResolvers;
	private String[] targetVariables;
	private String[] targetMethods;
	private ExpressionContextFactoryHelper expressionContextFactoryHelper;
	/**
	 * logMapForRules is the root of a run and logMapForCurrentRules the map the running rules
	 * write to. A null map sends messages to the log.
	 */
	private RulesLogMessageMap logMapForRules;
	private RulesLogMessageMap logMapForCurrentRules;
	/**
	 * Only held here; this class never clears the key itself.
	 */
	private String threadLocalKeyToClear;

	/**
	 * Returns null both for an absent key and for a key stored with null.
	 */
	public Object getObject(Object key) {
		return objects.get(key);
	}

	public void addObject(Object key, Object value) {
		objects.put(key, value);
	}

	/**
	 * Removing an absent key does nothing.
	 */
	public void delObject(Object key) {
		objects.remove(key);
	}

	public String[] getSourceResolvers() {
		return sourceResolvers;
	}

	public void setSourceResolvers(String[] sourceResolvers) {
		this.sourceResolvers = sourceResolvers;
	}

	public String[] getSourceVariables() {
		return sourceVariables;
	}

	public void setSourceVariables(String[] sourceVariables) {
		this.sourceVariables = sourceVariables;
	}

	public String[] getSourceMethods() {
		return sourceMethods;
	}

	public void setSourceMethods(String[] sourceMethods) {
		this.sourceMethods = sourceMethods;
	}

	public String[] getTargetResolvers() {
		return targetResolvers;
	}

	public void setTargetResolvers(String[] targetResolvers) {
		this.targetResolvers = targetResolvers;
	}

	public String[] getTargetVariables() {
		return targetVariables;
	}

	public void setTargetVariables(String[] targetVariables) {
		this.targetVariables = targetVariables;
	}

	public String[] getTargetMethods() {
		return targetMethods;
	}

	public void setTargetMethods(String[] targetMethods) {
		this.targetMethods = targetMethods;
	}

	public ExpressionContextFactoryHelper getExpressionContextFactoryHelper() {
		return expressionContextFactoryHelper;
	}

	public void setExpressionContextFactoryHelper(ExpressionContextFactoryHelper helper) {
		this.expressionContextFactoryHelper = helper;
	}

	/**
	 * @return the root log map of a rule set run, or null when messages go to the log
	 */
	public RulesLogMessageMap getLogMapForRules() {
		return logMapForRules;
	}

	public void setLogMapForRules(RulesLogMessageMap logMap) {
		this.logMapForRules = logMap;
	}

	/**
	 * @return the log map of the rules running now, or null when their messages go to the log
	 */
	public RulesLogMessageMap getLogMapForCurrentRules() {
		return logMapForCurrentRules;
	}

	public void setLogMapForCurrentRules(RulesLogMessageMap logMap) {
		this.logMapForCurrentRules = logMap;
	}

	/**
	 * @return the thread-local context key to clear when a run ends, such as "SAXON_NODE_CACHE",
	 *         or null
	 */
	public String getThreadLocalKeyToClear() {
		return threadLocalKeyToClear;
	}

	public void setThreadLocalKeyToClear(String key) {
		this.threadLocalKeyToClear = key;
	}
}
