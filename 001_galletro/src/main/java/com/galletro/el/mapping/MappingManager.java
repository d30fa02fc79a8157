package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.context.RuleContextFactory;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.mapping.impl.DefaultMappingRuleExecutor;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.RuleModelBuilder;
import com.galletro.el.mapping.model.impl.XMLBasedRuleModelBuilder;
import com.galletro.el.util.MappingConstants;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.w3c.dom.Element;

/**
 * Holds the rules added through createMap or addMappingRule; executeMap runs them in the order
 * that getRules returns them.
 */
public class MappingManager {
	private MappingRuleList map_ruleList = new MappingRuleList();
	
    private static final Logger LOG = Logger.getLogger(MappingManager.class);
    
    /**
     * Shared lock for the lazy creation of the static builder and executor below.
     */
    private static Object sync_object = new Object();
    
    /**
     * Created on first use by getRuleModelBuilder and then shared by every MappingManager
     * instance.
     */
    private static volatile RuleModelBuilder ruleModelBuilder = null;
    
    private static volatile MappingRuleExecutor mappingRuleExecutor = null;
    
	/**
	 * deploy XML based mapping rules
	 * 
	 * @param ruleElement the Element that is a parent of the map elements
	 * @param mappingContext 
	 * @return a MappingRule with the generated maps encapsulated
	 * @throws MappingException
	 */
	public MappingRule createMap(Element ruleElement, MappingContext mappingContext) throws MappingException {
		// A null from the builder is reported as a MAP0504 exception here; it is never added to
		// the list.
		MappingRule maprule = createMappingRule(ruleElement, mappingContext);
		if (maprule == null){
			throw new MappingException(MessageFormatter.formatMessage(null,
					                                                  "MAP0504",
					                                                  null,
					                                                  MappingConstants.MAP_MESSAGES));
		}
		addMappingRule(maprule);
		return maprule;
	}

	/**
	 * execute all mapping rules added to this manager.
	 * 
	 * @param mapContext mapping context the rules are executed against.
	 */
	public void executeMap(MappingContext mapContext) {
		executeRuleList(map_ruleList.getRules(), mapContext);
	}
	
	
	
	/**
	 * Executes a set of rules against the given MappingContext.
	 * 
	 * When the MappingContext provides a log map for the current rules,
	 * errors of a rule are queued there per rule; otherwise they are logged.
	 * 
	 * @param mappingRules rule set being executed
	 * @param mapContext mapping context which the mapping rules are executed against.
	 */
	public void executeRuleList(Iterator<MappingRule> mappingRules, MappingContext mapContext) { 
		
		if (LOG.debugEnabled()) {
			LOG.debug(MessageFormatter.formatMessage(null,
					"MAP004",
					null,
					MappingConstants.MAP_MESSAGES));
		}
		
		// Only the call that installs the thread-local mapping context removes it again, so a
		// nested call keeps the caller's context in place.
		boolean clearMappingContext = false;
		
		// The check is on the key being empty, not on holding the same context, so a nested call
		// with a different mapContext still sees the outer one.
		if (ThreadLocalContexts.getThreadLocalContext("MAPPING_CONTEXT")
				== null) {
			
			ThreadLocalContexts.setThreadLocalContext(
					"MAPPING_CONTEXT", 
					mapContext);
			
			clearMappingContext = true;
		}
		
		try {

		MappingRuleExecutor mappingRuleExecutor = getMappingRuleExecutor();
		
		// When this is non-null, every rule gets a fresh queue, and any errors or warnings raised
		// during that rule are collected in it instead of going to the log.
		RulesLogMessageMap logQueueMap = mapContext.getLogMapForCurrentRules();

		/*
		 * for each rule execute transformation sequence 
		 */
		while (mappingRules.hasNext() ){		
			// One rule failing does not stop the loop; its exception is recorded and the next rule
			// still runs.
			MappingRule rule = mappingRules.next();
			
			Queue<LogMessageInfo> messageInfoQueue = null;
			
			if (logQueueMap != null) {
				// create a new queue
				messageInfoQueue = new LinkedList<LogMessageInfo>();
				
				// This is set before the rule runs, so that actions such as getActionOutputFormat
				// can queue their warnings for this rule.
				logQueueMap.setCurrentRuleQueue(messageInfoQueue);
			}
			
			try {
				// ...let's create a corresponding rule context
				RuleContext ruleContext = RuleContextFactory.getRuleContext(rule);
				
				com.galletro.el.mapping.context.ThreadLocalContexts.setThreadLocalContext(
						"RULE_CONTEXT",
						ruleContext);
				
				// do the actual rule execution
				mappingRuleExecutor.execute(rule, mapContext, ruleContext);
			}catch (Exception e) {
				//log exception
				
				if (logQueueMap != null && messageInfoQueue != null) {
					DefaultLogMessageInfo messageInfo = new DefaultLogMessageInfo(
							MessageFormatter.formatMessage(null,
									"MAP001",
									new String[]{rule.toString()},
									MappingConstants.MAP_MESSAGES),
									LogMessageInfo.Severity.ERROR,
									e);
					messageInfoQueue.add(messageInfo);					
					// The current queue is detached after an error; the queue object stays
					// referenced locally so the finally block can still publish it.
					logQueueMap.setCurrentRuleQueue(null);

				} else {	
					LOG.error(MessageFormatter.formatMessage(null,
							"MAP001",
							new String[]{rule.toString()},
							MappingConstants.MAP_MESSAGES),e);
				}
			}finally {
				// The rule context is cleared after each rule, on success or failure, so it never
				// carries over to the next rule.
				com.galletro.el.mapping.context.ThreadLocalContexts.clearThreadLocalContext(
						"RULE_CONTEXT");
				
				// Only non-empty queues are registered, so rules that produced no messages leave
				// no entry in the log map.
				if (logQueueMap != null && messageInfoQueue != null && !messageInfoQueue.isEmpty()) {
					logQueueMap.addQueue(rule.getRuleInfo(), messageInfoQueue);
				}
			}
			
		}// end while
	} finally {
		if (clearMappingContext) {
			com.galletro.el.mapping.context.ThreadLocalContexts.clearThreadLocalContext(
					"MAPPING_CONTEXT");
		}
				
		// This runs on every exit, whether or not this call set MAPPING_CONTEXT, and whichever key
		// the context names is cleared.
		ThreadLocalContexts.clearThreadLocalContext(mapContext.getThreadLocalKeyToClear());
	}
}
	
	/**
	 * add a mapping rule to a given mapping ruleset.
	 * 
	 * @param maprule Mapping rule that is to be added.
	 */
	public void addMappingRule(MappingRule maprule) throws MappingException {
		// A null rule is logged as MAP0510 and skipped; no exception is thrown, despite the throws
		// clause.
		if (maprule == null){
			LOG.error(MessageFormatter.formatMessage(null,
					"MAP0510",
					null,
					MappingConstants.MAP_MESSAGES));
			
		}else {
			map_ruleList.addRule(maprule);
		}
	}
	
	

	/**
	 * 
	 * @param ruleElement
	 * @param mappingContext
	 * @return
	 * @throws MappingException
	 */
	private MappingRule createMappingRule(Element ruleElement, MappingContext mappingContext) 
	throws MappingException {
		
		return getRuleModelBuilder().build(ruleElement, mappingContext);
	}

	private RuleModelBuilder getRuleModelBuilder() {
		// Double-checked lazy init; the field is volatile, so the unsynchronized first read sees
		// a fully built instance or null.
		if (ruleModelBuilder == null) {
		    synchronized (sync_object) {
			    if (ruleModelBuilder == null) {
					ruleModelBuilder = new XMLBasedRuleModelBuilder();
			    }
		    }
		}
		return ruleModelBuilder;
	}
	
	private MappingRuleExecutor getMappingRuleExecutor() {
		// Same lazy pattern as getRuleModelBuilder, under the same lock.
		if (mappingRuleExecutor == null) {
		    synchronized (sync_object) {
			    if (mappingRuleExecutor == null) {
			    	mappingRuleExecutor = new DefaultMappingRuleExecutor();
			    }
		    }
		}
		return mappingRuleExecutor;
	}
}
