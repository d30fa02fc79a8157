/*
 * Holds objects keyed per rule in a plain HashMap, together with a parent context that callers set
 * and read through this class. Lookups, removals and clearing act only on this context's own map
 * and never consult the parent.
 */
package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.context.RuleReferenceContext;
import com.galletro.el.util.MappingConstants;

import java.util.HashMap;
import java.util.Map;

public class RuleContextImpl implements RuleContext, RuleReferenceContext {

	private Map<Object, Object> contextObjects = new HashMap<Object,Object>();
	
    private static final Logger LOG = Logger.getLogger(
    		RuleContextImpl.class);	
    

    private RuleContext parent = null;

	
	@Override
	public void addContextObject(Object contextKey, Object context) {
		// A null key is never stored, even though HashMap would accept one. The object is dropped
		// with only a debug message, so a later lookup with a null key always returns null.
		if (contextKey != null) {
			contextObjects.put(contextKey, context);
		} else  if (LOG.debugEnabled()){
			getLog().debug(MessageFormatter.formatMessage(null, "MAP0028", null, MappingConstants.MAP_MESSAGES));
		}	
	}
	

	@Override
	public Object getContextObject(Object contextKey) {
		return contextObjects.get(contextKey);
	}
		
	@Override
	public Object removeContextObject(Object contextKey) {
		return contextObjects.remove(contextKey);
	}


	@Override
	public void clear() {
		contextObjects.clear();		
	}


	private static final Logger getLog(){
		return LOG;
	}


	@Override
	public void setParentContext(RuleContext ruleContext) {
		this.parent = ruleContext;
	}


	@Override
	public RuleContext getParentContext() {
		return parent;
	}

}
