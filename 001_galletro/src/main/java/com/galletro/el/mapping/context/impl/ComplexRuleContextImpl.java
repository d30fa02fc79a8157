/*
 * Holds the state of one complex mapping rule: a map of context objects, an optional parent
 * context, and a map from child mapping rules to their own contexts, created only when the first
 * child is set. Context objects can be added, read, removed and cleared freely. A null key is
 * never stored and only produces a debug message. Child lookups return null until some child has
 * been set.
 */
package com.galletro.el.mapping.context.impl;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.context.ComplexRuleContext;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.util.MappingConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The default implementation for ComplexRuleContext.
 */
public class ComplexRuleContextImpl implements com.galletro.el.mapping.context.ComplexRuleContext { 

	/**
	 * Keys may be any object; the handler below uses both strings and class objects as keys.
	 */
	private Map<Object, Object> contextObjects = new HashMap<Object, Object>();
	private RuleContext parent = null;
	/**
	 * Stays null until setChildContext or setChildContexts first runs, so the child getters must
	 * check for null.
	 */
	private Map<MappingRule, RuleContext> children = null;
	private static final Logger LOG = Logger.getLogger(ComplexRuleContextImpl.class);

	/**
	 * A null key is skipped rather than stored, but a null value under a non-null key is stored as
	 * given.
	 */
	public void addContextObject(Object contextKey, Object context) {
		if(contextKey != null){
			contextObjects.put(contextKey, context);
		}else{
			if(getLog().debugEnabled()){
				getLog().debug(MessageFormatter.formatMessage(null, "MAP0028", null, MappingConstants.MAP_MESSAGES));
			}
		}		
	}

	public Object getContextObject(Object contextKey) {
		return contextObjects.get(contextKey);
	}

	public Object removeContextObject(Object contextKey) {
		return contextObjects.remove(contextKey);
	}

	/**
	 * Clears only the context objects; the parent and the child contexts are kept.
	 */
	public void clear() {
		contextObjects.clear();
	}

	public void setParentContext(RuleContext ruleContext) {
		this.parent = ruleContext;
	}

	public RuleContext getParentContext() {
		return this.parent;
	}

	public void setChildContext(MappingRule mappingRule, RuleContext ruleContext) {
		if(children == null){
			children = new HashMap<MappingRule, RuleContext>();
		}
		children.put(mappingRule, ruleContext);
	}
	
	public void setChildContexts(Map<MappingRule, RuleContext> ruleContexts){
		if(children == null){
			children = new HashMap<MappingRule, RuleContext>();
		}
		children.putAll(ruleContexts);
	}

	/**
	 * Returns null, not an empty collection, when no child was ever set; otherwise it returns the
	 * map's live values view.
	 */
	public Collection<RuleContext> getChildContexts() {
		if(children == null) return null;
		return children.values();
	}

	public RuleContext getChildContext(MappingRule rule) {
		if(children != null)
			return children.get(rule);
		return null;
	}
	
	private static final Logger getLog() {
		return LOG;
	}
}
