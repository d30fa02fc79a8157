/*
 * Runs a parsed AdaptersRuleSet against a MappingContext. Plain mapping rules go first through the
 * MappingManager. Each conditional rule set then picks one branch (if, then the elseIf clauses in
 * order, then else) and runs that branch's rules and nested rule sets recursively. The
 * MappingContext is published as a thread-local for the whole run and cleared in a finally block.
 * When the context carries a rules log map, each block gets its own map as the current one, and
 * debug and warning messages are queued there instead of going to the logger.
 */
package com.galletro.mapping.conditionalRule.processing.impl;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.DefaultLogMessageInfo;
import com.galletro.el.mapping.LogMessageInfo;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingManager;
import com.galletro.el.mapping.RuleSet;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.util.MappingConstants;
import com.galletro.mapping.conditionalRule.model.AdaptersRuleSet;
import com.galletro.mapping.conditionalRule.model.ConditionalBlock;
import com.galletro.mapping.conditionalRule.model.ConditionalBlockInfo;
import com.galletro.mapping.conditionalRule.model.ConditionalClause;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet.ElseIfType;
import com.galletro.mapping.conditionalRule.model.ConditionalRuleSet.ElseType;
import com.galletro.mapping.conditionalRule.processing.ConditionEvaluator;
import com.galletro.mapping.conditionalRule.processing.ConditionalRuleException;
import com.galletro.mapping.conditionalRule.processing.ConditionalRuleSetExecutor;

import java.util.List;
import java.util.Properties;
import java.util.Queue;

public class ConditionalRuleSetExecutorImpl implements ConditionalRuleSetExecutor {

	private static final Logger LOG = Logger
			.getLogger(ConditionalRuleSetExecutorImpl.class);

	/**
	 * The initial instances are replaced by the constructor, the only one, so they last only until
	 * it runs.
	 */
	private MappingManager mappingManager = new MappingManager();
	private ConditionEvaluator conditionEvaluator = new ExpressionBasedConditionEvaluator();
	
	public ConditionalRuleSetExecutorImpl(MappingManager mappingManager,ConditionEvaluator conditionEvaluator) {
		this.mappingManager = mappingManager;
		this.conditionEvaluator = conditionEvaluator;
	}

	/**
	 * Any RuleSet that is not an AdaptersRuleSet is ignored. A metaData that is not a
	 * MappingContext still gets through, but then neither plain rules nor conditional sets
	 * execute, because both need a MappingContext.
	 */
	public void executeRuleSet(RuleSet ruleSet, Object metaData) {

		if (ruleSet instanceof AdaptersRuleSet) {
			AdaptersRuleSet adaptersRuleSet = (AdaptersRuleSet) ruleSet;
			MappingContext mappingContext = null;
			if(metaData instanceof MappingContext) {
				mappingContext = (MappingContext) metaData;
			}
			// Set even when null, so rule code reading MAPPING_CONTEXT sees this run's context.
			// The finally block removes it again, together with the context's own key.
			ThreadLocalContexts.setThreadLocalContext("MAPPING_CONTEXT", mappingContext);
			if(adaptersRuleSet.getProperties() != null && mappingContext != null) {
				// Without a MappingContext there is nowhere to put the properties.
				mappingContext.addObject(Properties.class, adaptersRuleSet.getProperties());
			}
			try {
			// Execute Mapping Rules
			RulesLogMessageMap logMap = mappingContext != null ? getLogMapForCurrentRules(null, mappingContext) : null;
			executeMappingRules(adaptersRuleSet.getMappingRules(), metaData);
			resetLogMapForCurrentRules(mappingContext, logMap);

			// Execute Conditional Rules
			List<ConditionalRuleSet> condRuleSetList = adaptersRuleSet
					.getConditionalRuleSet();
			// Conditional sets run only after all top-level plain rules, in list order.
			if (condRuleSetList != null && mappingContext != null) {
				for (ConditionalRuleSet condRuleSet : condRuleSetList) {
					executeConditionalRuleSet(condRuleSet, mappingContext);
				}
			}
			}
			finally {
				if (mappingContext != null) {
					ThreadLocalContexts.clearThreadLocalContext(mappingContext.getThreadLocalKeyToClear());
				}
				ThreadLocalContexts.clearThreadLocalContext("MAPPING_CONTEXT");
			}
		}
	}

	/**
	 * The early returns make at most one branch run per rule set.
	 */
	public void executeConditionalRuleSet(ConditionalRuleSet condRuleSet,
			MappingContext mappingContext) {

		ConditionalClause ifClause = condRuleSet.getIf();

		if (ifClause != null) {
			// The if block's log map is made current before evaluating, so an evaluation failure
			// is queued under that block. When the condition is false, that map stays current
			// until the next clause replaces it.
			RulesLogMessageMap iflogMap = getLogMapForCurrentRules(ifClause, mappingContext);
			if (evaluateCondition(ifClause.getCondition(), mappingContext)) {
				resetLogMapForCurrentRules(mappingContext, iflogMap);
				executeConditionalBlock(ifClause, mappingContext);
				return;
			}

			List<ElseIfType> elseIfList = condRuleSet.getElseIf();

			if (elseIfList != null) {
				// Tried in list order, which the parser keeps as document order. The first true
				// condition wins, and later clauses are not evaluated.
				for (ElseIfType elseIfType : elseIfList) {
					RulesLogMessageMap elseiflogMap = getLogMapForCurrentRules(elseIfType, mappingContext);
					if (evaluateCondition(elseIfType.getCondition(),
							mappingContext)) {
						resetLogMapForCurrentRules(mappingContext, elseiflogMap);
						executeConditionalBlock(elseIfType, mappingContext);
						return;
					}
				}
			}

			ElseType elseType = condRuleSet.getElse();
			if (elseType != null) {
				executeConditionalBlock(elseType, mappingContext);
				return;
			}
			else {
				// With no else and no true condition, this message lands in the log map of the
				// last clause evaluated, if a log map exists.
				if (LOG.debugEnabled()) {
					logDebug(MessageFormatter.formatMessage(null,
							"CONDITIONAL_0006", null,
							MappingConstants.MAP_MESSAGES), null, mappingContext);
				}
				
			}
		}
		else  {
			if (LOG.debugEnabled()) {
				logDebug(MessageFormatter.formatMessage(null,
						"CONDITIONAL_0004", null,
						MappingConstants.MAP_MESSAGES),null, mappingContext);
			}		
		}

	}

	/**
	 * A ConditionalRuleException counts as false, so a failing condition falls through to the next
	 * elseIf or the else. The message is built when debug is on or a current log map exists, so it
	 * reaches the block's queue even with debug logging off.
	 */
	private boolean evaluateCondition(Object condition,
			MappingContext mappingContext) {
		try {
			return conditionEvaluator.evaluateCondition(condition,
					mappingContext);
		} catch (ConditionalRuleException e) {
			if(LOG.debugEnabled() || mappingContext.getLogMapForCurrentRules() != null )
				logDebug(MessageFormatter.formatMessage(null,
						"CONDITIONAL_0008", new String[]{condition.toString()},
						MappingConstants.MAP_MESSAGES), e, mappingContext);
			
		}
		return false;
	}

	private void executeConditionalBlock(ConditionalBlock condBlock,
			MappingContext mappingContext) {

		// Execute Mapping Rules
		RulesLogMessageMap logMap = getLogMapForCurrentRules(condBlock, mappingContext);
		executeMappingRules(condBlock.getMappingRules(), mappingContext);
		resetLogMapForCurrentRules(mappingContext, logMap);

		// Execute Conditional Rules
		List<ConditionalRuleSet> condRuleSetList = condBlock
				.getConditionalRuleSet();

		if (condRuleSetList != null) {
			for (ConditionalRuleSet set : condRuleSetList) {
				executeConditionalRuleSet(set, mappingContext);
			}
		}

	}

	/**
	 * With no root log map on the context, nothing changes and null is returned. Otherwise a given
	 * block selects its entry from the root map through its block info, and no block selects the
	 * root map itself. The root map is returned, not the selected one.
	 */
	protected RulesLogMessageMap getLogMapForCurrentRules(ConditionalBlock condBlock, MappingContext mappingContext) {
		RulesLogMessageMap logMap = mappingContext.getLogMapForRules();

		if(logMap != null) {
			if (condBlock != null) {
				ConditionalBlockInfo condBlockInfo = condBlock.getConditionalBlockInfo();
				RulesLogMessageMap curLogMap = logMap.getCondLogMap(condBlockInfo);
				mappingContext.setLogMapForCurrentRules(curLogMap);
			} 
			else {
				// we are on the same level as earlier.
				mappingContext.setLogMapForCurrentRules(logMap);
			}
		}
		return logMap;		
	}

	/**
	 * Clears instead of restoring, so after a nested block finishes no log map is current until
	 * the next clause or block sets one.
	 */
	protected void resetLogMapForCurrentRules(MappingContext mappingContext, RulesLogMessageMap logMap) {
		if (logMap != null) {
			mappingContext.setLogMapForCurrentRules(null);
		}
	}

	/**
	 * Null rules, or a metaData that is not a MappingContext, skip execution without any log
	 * entry.
	 */
	public void executeMappingRules(List<MappingRule> rules, Object metaData) {
		if (rules != null) {
			if (metaData instanceof MappingContext) {
				MappingContext mappingContext = (MappingContext) metaData;				
				mappingManager.executeRuleList(rules.iterator(), mappingContext);
			}
		}
	}
	

	/**
	 * Works like logDebug, but a queued entry keeps WARN severity.
	 */
	private void logWarn(String message, Exception e,MappingContext context){
		RulesLogMessageMap logMap = context.getLogMapForCurrentRules();
		if (logMap == null) {
			LOG.warn(message, e);
		} else {
			Queue<LogMessageInfo> queue = logMap.getConditionalRuleQueue();
			DefaultLogMessageInfo messageInfo = new DefaultLogMessageInfo(
					message, LogMessageInfo.Severity.WARN, e);
			queue.add(messageInfo);
		}
	}
	
	/**
	 * When a current log map exists, the message is queued with INFO severity instead of going to
	 * the logger, so it stays with that block's log.
	 */
	private void logDebug(String message, Exception e, MappingContext context) {
		RulesLogMessageMap logMap = context.getLogMapForCurrentRules();
		if (logMap == null) {
			LOG.debug(message, e);
		} else {
			Queue<LogMessageInfo> queue = logMap.getConditionalRuleQueue();
			DefaultLogMessageInfo messageInfo = new DefaultLogMessageInfo(
					message, LogMessageInfo.Severity.INFO, e);
			queue.add(messageInfo);
		}
	}

}
