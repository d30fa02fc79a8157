package com.galletro.el.mapping.model.impl;

import com.raldemex.util.Logger;
import com.galletro.adapters.util.dom.DOMUtils;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.caf.util.string.StringUtil;
import com.galletro.el.expression.ELExpression;
import com.galletro.el.expression.ELExpressionFactory;
import com.galletro.el.expression.ExpressionContext;
import com.galletro.el.expression.ExpressionContextFactory;
import com.galletro.el.expression.foreach.EachValueHolder;
import com.galletro.el.expression.foreach.ForEachProcessor;
import com.galletro.el.mapping.DefaultLogMessageInfo;
import com.galletro.el.mapping.LogMessageInfo;
import com.galletro.el.mapping.MappingAction;
import com.galletro.el.mapping.MappingActionException;
import com.galletro.el.mapping.MappingActionFactory;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.mapping.model.ExecutableRule;
import com.galletro.el.mapping.model.RuleInfo;
import com.galletro.el.mapping.model.SimpleRule;
import com.galletro.el.util.MappingConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import javax.xml.namespace.QName;

/**
 * Represents a map rule. Standard rules just require a source and 
 * target and optional MappingAction. Source is a valid expression according 
 * to specified {@link com.galletro.el.expression.ELExpressionFactory}.  
 * 
 * <p>
 * If MappingAction is specified then it is applied between source and target. 
 * <p> 
 * If you want to format the source value and target value before setting the former into the later, 
 * you can use one of the MappingAction implementing classes. You can also write your own 
 * MappingAction implementation and use them too.  
 * 
 * @see com.galletro.el.mapping.model.MappingRule
 * @see com.galletro.el.mapping.MappingAction
 * @see com.galletro.el.expression.ELExpressionFactory
 */
public class DefaultSimpleRule implements SimpleRule, ExecutableRule {
	
    protected static final Logger LOG = Logger.getLogger(DefaultSimpleRule.class);

    protected QName qName;
    protected String ruleType;
    protected String ruleID;
    protected RuleInfo ruleInfo;
    protected String ruleInfoString;
    protected ELExpression source;
    protected ELExpression target;
    protected MappingAction action;
    protected String[] map_actionResources;
    protected ExpressionContext sourceContext;
    protected ExpressionContext targetContext;
    protected Map<String, String> attributeMap;
    protected Map<String, String> namespaceMap;
    protected boolean isCollection;

    private void init(QName qName,
                      String ruleID,
                      String ruleType,
                      String sourceExpression,
                      String targetExpression,
                      MappingAction action,
                      String[] actionresources) {
        this.qName = qName;
        this.ruleType = ruleType;
        this.ruleID = ruleID;
        
        createELContexts();

        // Expressions are only compiled when text is given. Either one may stay null; without a
        // target, executeRule sets no value.
        if (sourceContext != null && sourceExpression != null) {
           source = ELExpressionFactory.createExpression(sourceContext, sourceExpression);
        }	
        if (targetContext != null && targetExpression != null) {
           target = ELExpressionFactory.createExpression(targetContext, targetExpression);
        }	

        this.action = action;
        this.map_actionResources = actionresources;
    }    

    /**
     * Creates rule with the specified QName, id and type. 
     * 
     * @param qName QName identifying the rule type. 
     * @param ruleID the unique rule id.
     * @param ruleType the type of the rule.
     * @param sourceExpression Source. May be null.
     * @param targetExpression Target. May be null.
     * @param action MappingAction. May be null.
     * @param actionResources mapping action resources, null if none. 
     * @param mapContext the mapping context used to create the expression contexts. May be null.
     */
    public DefaultSimpleRule(QName qName,
                             String ruleID,
                             String ruleType,
                             String sourceExpression, 
                             String targetExpression,
                             MappingAction action,
                             String[] actionResources,
                             MappingContext mapContext) {
       // Contexts come from the mapping context when one is given. init then calls
       // createELContexts again, which keeps these contexts because they are no longer null.
       if (mapContext != null) {
           createELContexts(mapContext);

           // Copy the global namespace map, if any,
           // into the NamespaceMap
           Map nsMap = (Map)
                           mapContext.getObject("GLOBAL_NAMESPACE_MAP");
           // The global namespace map is copied into a new map, so later additions from attributes
           // do not change the shared global map.
           if (nsMap != null) {
               namespaceMap = new HashMap<String, String>();
               namespaceMap.putAll(nsMap);                     
           }
       } 
       else {
           createELContexts();
       }
       init(qName, ruleID, ruleType, sourceExpression, targetExpression, action, actionResources);
    }

    /**
     * Creates an empty rule. 
     */
    public DefaultSimpleRule() {
    }
    
    /**
     *  Global mapping contexts are created.
     *  @param mapContext the mapping context.
     */
    private void createELContexts(MappingContext mapContext) {
        if (DefaultSimpleRule.LOG.traceEnabled())
            DefaultSimpleRule.LOG.trace(MessageFormatter.formatMessage(null, "MAP0242", null, MappingConstants.MAP_MESSAGES));
        //Create the contexts
        sourceContext = ExpressionContextFactory.createExpressionContext(mapContext.getSourceResolvers(),
                                                                         mapContext.getSourceVariables(),
                                                                         mapContext.getSourceMethods(),
                                                                         mapContext.getExpressionContextFactoryHelper());
        targetContext = ExpressionContextFactory.createExpressionContext(mapContext.getTargetResolvers(),
                                                                         mapContext.getTargetVariables(),
                                                                         mapContext.getTargetMethods(),
                                                                         mapContext.getExpressionContextFactoryHelper());
    }        
   
    /**
     * Falls back to the universal context only for contexts that are still null, so contexts
     * already built from a mapping context are kept.
     */
    private void createELContexts() {
        if (DefaultSimpleRule.LOG.traceEnabled())
            DefaultSimpleRule.LOG.trace(MessageFormatter.formatMessage(null, "MAP0244", null, MappingConstants.MAP_MESSAGES));

        if (sourceContext == null) {
            sourceContext = ExpressionContextFactory.getUniversalExpressionContext();
        }
        if (targetContext == null) {
            targetContext = ExpressionContextFactory.getUniversalExpressionContext();
        }
    }
    
    /**
     * Existing contexts are updated in place with the current resolvers, leaving variables and
     * methods unchanged. A null context is built only from resolvers, and that path dereferences
     * mapContext without a null check.
     */
    private void updateELContexts(MappingContext mapContext) {
        if (DefaultSimpleRule.LOG.traceEnabled())
            DefaultSimpleRule.LOG.trace(MessageFormatter.formatMessage(null, "MAP0242", null, MappingConstants.MAP_MESSAGES));

        if (sourceContext == null) {
            sourceContext = ExpressionContextFactory.createExpressionContext(mapContext.getSourceResolvers(),
                    null, null,
                    mapContext.getExpressionContextFactoryHelper());
        }
        else if (mapContext != null && mapContext.getSourceResolvers() != null) {
            ExpressionContextFactory.updateExpressionContext(sourceContext,
                                                             mapContext.getSourceResolvers(),
                                                             null, 
                                                             null,
                                                             mapContext.getExpressionContextFactoryHelper());
        }
        
        if (targetContext == null) {
            targetContext = ExpressionContextFactory.createExpressionContext(mapContext.getTargetResolvers(),
                    null, null,
                    mapContext.getExpressionContextFactoryHelper());
        }
        else if (mapContext != null && mapContext.getTargetResolvers() != null) {
            ExpressionContextFactory.updateExpressionContext(targetContext,
                                                             mapContext.getTargetResolvers(),
                                                             null, 
                                                             null,
                                                             mapContext.getExpressionContextFactoryHelper());
        }
    }

    /**
     * Executes the rule. By default this sets the source value, passed through
     * the Mapping action if any, into the target.
     * 
     * @param mapContext the mapping context
     * @param ruleContext the rule context
     */
    public Object executeRule(MappingContext mapContext, RuleContext ruleContext) {
        boolean clearNamespaceMap = false;
        Object retObj = null;

        StringUtil stringUtil = new StringUtil();
        if (LOG.debugEnabled()) {
            LOG.debug(MessageFormatter.formatMessage(null,
                                                    "MAP0236",
                                                    new Object[] {toString()},
                                                    MappingConstants.MAP_MESSAGES));
        }
            
        // Add attribute maps to context objects
        if (ruleContext != null) {
            ruleContext.addContextObject("RuleAttributeMap", getAttributeMap());
        }

        // Add namespace entries corresponding to current rule
        // into the mapping context
        if (mapContext != null) {
            // update the global execution contexts
            updateELContexts(mapContext);

            // We need not check if the global namespace is
            // present in the context while executing any rule
            if (namespaceMap != null && !namespaceMap.isEmpty()) {
                //We are adding a context namespace map at the mapping context
                mapContext.addObject("NAMESPACE_MAP",
                                     namespaceMap);
                // Only a namespace map added by this call is removed at the end, so a
                // NAMESPACE_MAP placed by someone else is left untouched when this rule has none.
                clearNamespaceMap = true; 
            }
            
            mapContext.addObject("RuleAttributeMap", getAttributeMap());
            // Reads through getAttributeMap so a missing map becomes an empty one, and the entry
            // is then null rather than throwing.
            mapContext.addObject("action_output_format",
                                 getAttributeMap().get("action_output_format"));
        }
        
        // The entries added above are removed in the finally below, on the early returns too.
        try {
        //Set up a copying local executionContexts
        //We make a copy so that each thread hits on it's own context
        //Resolvers remain the same, which you have to be careful of statefull resolvers
        ExpressionContext sourceExecutionContext = ExpressionContextFactory.createELContextCopy(sourceContext);
        sourceExecutionContext.putContext(MappingContext.class, mapContext);
        sourceExecutionContext.putContext(RuleContext.class, ruleContext);
        ExpressionContext targetExecutionContext = ExpressionContextFactory.createELContextCopy(targetContext);
        targetExecutionContext.putContext(MappingContext.class, mapContext);
        targetExecutionContext.putContext(RuleContext.class, ruleContext);
        
        
        //Gets the value
        Object sourceValue = null; 
        Object actionObj = null;
        
        // if we were given a context object holding a value we just use that
        if (ruleContext != null) {
            // A value supplied by the caller overrides the source expression. The expression is
            // evaluated only when no value was supplied.
            sourceValue = ruleContext.getContextObject("sourceValue");
        }

        //otherwise use source
        if (sourceValue == null && source != null ) {
            sourceValue = source.getValue(sourceExecutionContext);
        }


        // here we check to see if the source location that was given is inside a foreach loop so we know
        // if the source expression is a foreach one, we don't process it again here (which will be done in
        // the for loop below
        if (sourceValue == null && ruleContext != null && ruleContext.getContextObject("done_processing_foreach") != null) {
            // foreach source expression so we return the source value (which should be null)
            return sourceValue;            
        }
            
        if (LOG.debugEnabled()) {
            LOG.debug(MessageFormatter.formatMessage(null,
                                                     "MAP0238",
                                                     new Object[] {toString(),
                                                                   stringUtil.getStringMessage(sourceValue)},
                                                     MappingConstants.MAP_MESSAGES));
        }

        if (sourceValue != null && isCollection) {

            //Get the target to update            
            int count = 0;

            Object currentSourceValue = sourceValue;
            
            // Each pass re-reads the source expression, which is expected to step to the next
            // element, so the loop ends when it yields null or when a foreach marks itself done.
            // An expression that never returns null and never sets the flag keeps this loop
            // running.
            while (currentSourceValue != null) {
                EachValueHolder holder = null;
                if (currentSourceValue instanceof EachValueHolder) {
                    holder = (EachValueHolder) currentSourceValue;
                    currentSourceValue = holder.getValue();
                }

                if (action == null) {
                    actionObj = currentSourceValue;
                }
                else {
                    try {
                        actionObj = action.doAction(currentSourceValue, map_actionResources, mapContext);
                    }
                    catch (MappingActionException e) {
                        String errorMessage = MessageFormatter.formatMessage(null,
                                                                             "MAP036",
                                                                             new String[] {toString()},
                                                                             MappingConstants.MAP_MESSAGES);
                        // A failed action stops only this rule. The error goes to the per-rule log
                        // queue when one exists, otherwise straight to the logger.
                        logError(errorMessage, e, mapContext); // we log the error and stop processing this rule
                        return null;
                    }
                }
    
                if (LOG.traceEnabled()) {
                    LOG.trace(MessageFormatter.formatMessage(null,
                                                             "MAP0240",
                                                             new Object[] {toString(),
                                                                           stringUtil.getStringMessage(actionObj)},
                                                             MappingConstants.MAP_MESSAGES));
                }
    
    
                // For foreach values the mapped result goes back into the holder and the holder
                // itself is handed to the target, so the target still sees the iteration wrapper
                // and not the bare value. Other values hand the mapped result itself to the target.
                if (holder != null) {
                    holder.setValue(actionObj);
                    currentSourceValue = holder;
                } else {
                    currentSourceValue = actionObj;
                }
                
                // set up the value in the target
                if (target != null) {
                    target.setValue(targetExecutionContext, currentSourceValue);
                }
                retObj = actionObj;
                count++;
                // ruleContext is dereferenced here without a null check, so the collection branch
                // expects a rule context to be present.
                Object foreachObj = ruleContext.getContextObject("done_processing_foreach");
                if (foreachObj instanceof Boolean && ((Boolean) foreachObj).booleanValue()) {
                    ruleContext.removeContextObject("done_processing_foreach"); // remove done processing for each flag
                    // Both the flag and the processor are cleared before breaking out, so
                    // enclosing foreach loops do not see this loop's end as their own.
                    ruleContext.removeContextObject(ForEachProcessor.class); // remove the foreach processor so we don't break out of other for each loops
                    break;
                }
                
                // re-evaluate the source node and if it's null exit
                currentSourceValue = source.getValue(sourceExecutionContext);
                if (currentSourceValue == null) {
                    break;
                }
            }
        }
        else {
            
            if (action == null) {
                actionObj = sourceValue;
            }
            else {
                try {
                    actionObj = action.doAction(sourceValue, map_actionResources, mapContext);
                }
                catch (MappingActionException e) {
                    String errorMessage = MessageFormatter.formatMessage(null,
                                                                         "MAP036",
                                                                         new String[] {toString()},
                                                                         MappingConstants.MAP_MESSAGES);
                    logError(errorMessage, e, mapContext); // we log the error and stop processing this rule
                    return null;
                    
                }
            }

            if (LOG.traceEnabled()) {
                LOG.trace(MessageFormatter.formatMessage(null,
                                                         "MAP0240",
                                                         new Object[] {toString(),
                                                                       stringUtil.getStringMessage(actionObj)},
                                                         MappingConstants.MAP_MESSAGES));
            }

            // set up the value in the target
            if (target != null) {
                target.setValue(targetExecutionContext, actionObj);
            }
            
            retObj = actionObj;
        }
        } finally {
        // Remove previous rule specific namespace map items if added
        if (mapContext != null) {

            // These entries are set per rule and removed after it, so the next rule does not
            // inherit them.
            if (clearNamespaceMap) {
                //        We remove the namespaceMap from the mapping context 
                mapContext.delObject("NAMESPACE_MAP");
            }
            mapContext.delObject("action_output_format");
            mapContext.delObject("RuleAttributeMap");     
        }
        }

        // return the value that the action left in the target
        return retObj;
    }

    public ExpressionContext getSourceContext() {
        return sourceContext;
    }

    public void setSourceContext(ExpressionContext sourceContext) {
        this.sourceContext = sourceContext;
    }

    public Object getSource() {
        return source;
    }


    public ExpressionContext getTargetContext() {
        return targetContext;
    }

 
    public void setTargetContext(ExpressionContext targetContext) {
        this.targetContext = targetContext;
    }

   
    public ELExpression getTarget() {
        return target;
    }

    public MappingAction getMappingAction() {
        return action;
    }


    public String[] getMappingActionResources() {
         return map_actionResources;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String type) {
        this.ruleType = type;
    }


    public QName getQName() {
       return qName;
    }
    
    /**
     * @return unique rule id
     */
    public String getRuleId() {
        return ruleID;
    }
    
    /**
     * Sets unique rule id.
     */
    public void setRuleId(String id) {
       this.ruleID = id;
    }
    
    /**
     * Sets the MappingAction. 
     * @param action
     */
    public void setAction(MappingAction action) {
        this.action = action;
    }

    /**
     * Looks for MappingAction implementing class using MappingActionFactory
     * based on the name.
     */
    public void setAction(String actionStr) {
        this.action = MappingActionFactory.getMappingAction(actionStr);
    }

    public void setMappingActionResources(String[] actionResources) {
         this.map_actionResources = actionResources;
    }

     /**
     * Sets the source. 
     * @param expressionString
     */
    public void setSource(String expressionString) {
        // Makes sure a context exists before compiling. A context set earlier is reused.
        createELContexts();
        source = ELExpressionFactory.createExpression(sourceContext, expressionString);
    }


    /**
     * Sets the source. 
     * @param expression
     */
    public void setSource(ELExpression expression) {
        source = expression;
    }

    /**
     * Sets the target. 
     * @param target
     */
    public void setTarget(ELExpression target) {
        this.target = target;
    }
    
    /**
     * Sets the target. 
     * @param expressionString
     */
    public void setTarget(String expressionString) {
        createELContexts();
        target = ELExpressionFactory.createExpression(targetContext, expressionString);
    } 

       
    /**
     * Sets the qname. 
     * @param qName
     */
    public void setQName(QName qName) {
        this.qName = qName;
    }
    
 
    /**
     * Sets the ruleinfo. 
     * @param ruleInfo
     */
    public void setRuleInfo(RuleInfo ruleInfo) {
        this.ruleInfo = ruleInfo;
    }  
    
 
    public RuleInfo getRuleInfo() {
        return ruleInfo;
    }

    public void setAttributeMap(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
        
        // Namespace declarations found in the attributes are merged into any existing namespace
        // map. Later entries with the same prefix replace earlier ones.
        if (attributeMap != null) {
            // If xmlns entries exist, parse them
            // and put them into the NamespaceMap
            Map<String, String> nsMap = DOMUtils.getNamespaceDefinitions(attributeMap);
            // An empty namespace map is created even when no declarations exist, and executeRule
            // skips empty maps.
            if (namespaceMap == null) {
                namespaceMap = new HashMap<String, String>();
            }               
            
            if (nsMap != null && !nsMap.isEmpty()) {
                namespaceMap.putAll(nsMap);
            }
        }
    }
    
    public Map<String, String> getAttributeMap() {
        // Creating the map lazily means callers never get null, and the new map is stored on the
        // rule.
        if (this.attributeMap == null) {
            attributeMap = new HashMap<String, String>();
        }
        return attributeMap;
    }
     
    public String toString() {
        // The text is cached on first use. A ruleInfo set later does not change the cached text,
        // and the result is null if ruleInfo was never set.
        if (ruleInfoString == null) {
              if (ruleInfo != null) {
                  ruleInfoString = ruleInfo.toString();
              }    
        }
        return ruleInfoString;
    }
    
    /**
     * Set if source is a collection. The source is then re-evaluated
     * and set into the target until it is exhausted.
     */
    public void setIsCollection(boolean isForeach) {
        this.isCollection = isForeach;
    }
    
    public boolean getIsCollection() {
        return isCollection;
    }

    private void logError(String errorMessage, Exception e, MappingContext mapContext) {
        // Without a mapping context there is no log map, and the error is logged.
        RulesLogMessageMap logMessageMap = mapContext != null ? mapContext.getLogMapForCurrentRules() : null;
        if (logMessageMap == null) {
            LOG.error(errorMessage, e);
        }
        else {
            Queue<LogMessageInfo> currentRuleLogs = logMessageMap.getCurrentRuleQueue();
            LogMessageInfo messageInfo = new DefaultLogMessageInfo(errorMessage,
                                                                   LogMessageInfo.Severity.ERROR,
                                                                   e);
            currentRuleLogs.add(messageInfo);
        }
    }
    
    
}
