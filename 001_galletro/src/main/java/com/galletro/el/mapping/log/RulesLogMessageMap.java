package com.galletro.el.mapping.log;

import com.galletro.el.mapping.LogMessageInfo;
import com.galletro.el.mapping.model.RuleInfo;
import com.galletro.mapping.conditionalRule.model.ConditionalBlockInfo;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Collects the messages of a rule run instead of the log: a queue per rule that had messages, a
 * queue for the conditions at this level, and a nested map per conditional block.
 */
public class RulesLogMessageMap {

	/**
	 * The linked maps keep rules and blocks in the order first added. A rule run again keeps its
	 * place but gets the new queue.
	 */
	private final Map<RuleInfo, Queue<LogMessageInfo>> ruleQueues = new LinkedHashMap<RuleInfo, Queue<LogMessageInfo>>();
	private final Map<ConditionalBlockInfo, RulesLogMessageMap> condLogMaps = new LinkedHashMap<ConditionalBlockInfo, RulesLogMessageMap>();
	private final Queue<LogMessageInfo> conditionalRuleQueue = new LinkedList<LogMessageInfo>();
	/**
	 * Null until setCurrentRuleQueue is called; this class never sets it itself.
	 */
	private Queue<LogMessageInfo> currentRuleQueue;

	/**
	 * @return the queue of the rule running now, or null
	 */
	public Queue<LogMessageInfo> getCurrentRuleQueue() {
		return currentRuleQueue;
	}

	public void setCurrentRuleQueue(Queue<LogMessageInfo> queue) {
		this.currentRuleQueue = queue;
	}

	/**
	 * Keeps the messages of a rule, replacing those of an earlier run of the same rule.
	 */
	public void addQueue(RuleInfo ruleInfo, Queue<LogMessageInfo> queue) {
		ruleQueues.put(ruleInfo, queue);
	}

	/**
	 * @return the messages of each rule that had any, in the order the rules ran
	 */
	public Map<RuleInfo, Queue<LogMessageInfo>> getRuleQueues() {
		// The live map, not a copy, so changes made by callers show here.
		return ruleQueues;
	}

	/**
	 * @return the map of the conditional block, created on first use
	 */
	public RulesLogMessageMap getCondLogMap(ConditionalBlockInfo blockInfo) {
		// Each block gets its own nested map, created once and returned again on later calls.
		return condLogMaps.computeIfAbsent(blockInfo, k -> new RulesLogMessageMap());
	}

	/**
	 * @return the messages about the conditions evaluated at this level
	 */
	public Queue<LogMessageInfo> getConditionalRuleQueue() {
		// One queue for the whole level, separate from the rule queues.
		return conditionalRuleQueue;
	}
}
