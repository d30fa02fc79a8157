/*
 * Builds complex mapping rules from DOM elements and runs them. createModel checks the element's
 * qualified name, reads source, target and the other values, builds each nested rule element
 * through the builder, and registers the source as a template unless textTemplate is "false".
 * executeRule then takes one of two paths. In the template path, each child rule runs when its
 * token is inserted during the merge. In the other path, all child rules run in map order before
 * the wrapped simple rule. Around each child call, the child's context is put in the thread-local
 * "RULE_CONTEXT" slot and the parent's is restored afterwards. For-each flags raised by a child
 * are copied to the parent and make collection rules repeat.
 */
package com.galletro.el.mapping.handlers;

import com.raldemex.util.Logger;
import com.galletro.caf.service.mapping.DefaultParameterMap;
import com.galletro.caf.service.mapping.Parameter;
import com.galletro.caf.service.mapping.ParameterMap;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.foreach.ForEachProcessor;
import com.galletro.el.mapping.DefaultLogMessageInfo;
import com.galletro.el.mapping.LogMessageInfo;
import com.galletro.el.mapping.MappingAction;
import com.galletro.el.mapping.MappingActionFactory;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingException;
import com.galletro.el.mapping.MappingRuleExecutionException;
import com.galletro.el.mapping.MappingRuleExecutor;
import com.galletro.el.mapping.MappingRuleParserException;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.RuleHandler;
import com.galletro.el.mapping.context.ComplexRuleContext;
import com.galletro.el.mapping.context.RuleContextFactory;
import com.galletro.el.mapping.context.RuleReferenceContext;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.mapping.model.ComplexRule;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.MappingRuleUtils;
import com.galletro.el.mapping.model.RuleInfo;
import com.galletro.el.mapping.model.RuleModelBuilder;
import com.galletro.el.mapping.model.SimpleRule;
import com.galletro.el.mapping.model.impl.DefaultComplexRule;
import com.galletro.el.mapping.model.impl.RuleInfoImpl;
import com.galletro.el.mapping.template.TemplateEngineWrapper;
import com.galletro.el.mapping.template.impl.VelocityEngineWrapper;
import com.galletro.el.mapping.template.impl.VelocityReferenceInsertionCallbackHandler;
import com.galletro.el.util.MappingConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* A handler that handles complex mapping rules.
*/
public class ComplexRuleHandler implements RuleHandler { 

    /**
     * Set only by init; createModel and the template path both use it, so init must run before
     * either.
     */
    private TemplateEngineWrapper templateEngineWrapper;
    private static Logger LOG = Logger.getLogger(ComplexRuleHandler.class);
    /**
     * Nested elements must have exactly this local name to be built as child rules.
     */
    public static final String localName = "rule";
    /**
     * Either this name or QNAME_OLD is accepted, both when parsing and when executing.
     */
    public static final QName QNAME = 
        new QName("http://www.raldemex.com/schema/mapping/complex/1.0", "rule");
    public static final QName QNAME_OLD = 
        new QName("http://www.galletro.com/caf/mapping1.0/complex", "rule");
    public static final String VALUE_LIST = "VALUE_LIST";
    public static final String STRUCTURE = "STRUCTURE";
    public static final String TEMPLATE_LOG_NAME = "TEMPLATE_LOG_NAME";
    /**
     * Attribute name looked up in the rule info; only the value "false", in any case, turns
     * templating off.
     */
    public static final String TEXT_TEMPLATE  = "textTemplate";

    /**
     * Passes a null mapping context on to the builder and to the new rule.
     */
    public MappingRule createModel(Object obj, RuleModelBuilder builder)
            throws MappingException {
        return createModel(obj, null, builder);
    }

    public MappingRule createModel(Object obj, MappingContext mappingContext, RuleModelBuilder builder) throws MappingException {	
        // Anything other than a DOM element is rejected before any parsing.
        if(!(obj instanceof Element)) {
            throw new MappingRuleParserException(MessageFormatter.formatMessage(null, "MAP0226", new Object[]{obj, Element.class}, MappingConstants.MAP_MESSAGES));
        }
        Element ruleElem = (Element)obj;
        NamedNodeMap nodeMap = ruleElem.getAttributes();
        // All raw attributes are copied first; entries from valueMap later overwrite those with
        // the same key.
        Map<String, String> attributeMap = new HashMap<String, String>();
        if(nodeMap != null) {
            for(int i=0, length = nodeMap.getLength(); i<length; i++) {
                Attr attr = (Attr)nodeMap.item(i);
                attributeMap.put(attr.getName(), attr.getValue());
            } 
        }

        QName ruleQname = new QName(ruleElem.getNamespaceURI(), ruleElem.getLocalName());
        // A rule element that matches neither QNAME nor QNAME_OLD fails here.
        if(!QNAME.equals(ruleQname) && !QNAME_OLD.equals(ruleQname)) {
            throw new MappingRuleParserException(MessageFormatter.formatMessage(null,"MAP0250",new Object[]{ruleQname,QNAME,ComplexRuleHandler.class},MappingConstants.MAP_MESSAGES));
        }

        Map<String, String> valueMap = MappingRuleUtils.getValueMapForAttrOrElem(ruleElem, "source", "target", "action", "resource", "type", "id","collection","groupcontext");
        for(Map.Entry<String, String> entry : valueMap.entrySet()) {
            attributeMap.put(entry.getKey(), entry.getValue());
        }

        Map<String, MappingRule> childRuleMap = new HashMap<String, MappingRule>();
        if(LOG.debugEnabled()) 
            LOG.debug(MessageFormatter.formatMessage(null, "MAP0208", null, MappingConstants.MAP_MESSAGES));  

        // A missing source or target raises a parse exception. The values read below only log at
        // debug level and stay null.
        String source = getMandatoryValue(valueMap, ruleElem, "source", "MAP0216");
        String target = getMandatoryValue(valueMap, ruleElem, "target", "MAP0216");
        String actionStr = getValue(valueMap, ruleElem, "action", "MAP0314");
        String actionResource = getValue(valueMap, ruleElem, "resource", "MAP0314");        
        String ruleType = getValue(valueMap, ruleElem, "type", "MAP0312");
        String ruleId = getValue(valueMap, ruleElem, "id", "MAP0314");

        NodeList childNodes = ruleElem.getChildNodes(); 
        if(childNodes == null && LOG.warnEnabled()) {
            LOG.warn(MessageFormatter.formatMessage(null, "MAP0316", new Object[]{ruleElem}, MappingConstants.MAP_MESSAGES));
        }

        // Only direct child elements with the local name "rule" become child rules. Each one is
        // keyed by its rule id, so when two children share an id, only the later one is kept.
        for(int i=0; i<childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if(node instanceof Element) { 
                String name = ((Element)node).getLocalName();
                Element childElem = (Element)node;
                if(name.equals(localName)) {
                    MappingRule childRule = builder.build(childElem, mappingContext); 
                    childRuleMap.put(childRule.getRuleId(), childRule);
                }
            }

        } 


        // A missing or empty id falls back to a fixed default. The id is also the name under which
        // the template is registered below.
        if(ruleId == null || ruleId.equals("")) {
            ruleId = "DEFAULT_RULE_ID" ;
        } 

        if(actionStr == null)
            actionStr = "";

        // The resource is wrapped in a one-element array, and that element may be null.
        String[] map_actionResource = new String[] {actionResource};

        RuleInfoImpl ruleInfo = new RuleInfoImpl(ruleQname, source, target, actionStr, attributeMap);
        Object sourceObject = source;
        // Templating is on by default, since a missing textTemplate attribute counts as true. In
        // that case the wrapper's returned object replaces the raw source string as the rule
        // source.
        boolean isTemplateRule = checkIfTemplateRule(ruleInfo);
        if(isTemplateRule){ 
            sourceObject = templateEngineWrapper.addTemplate(ruleId, source);
        }

        MappingAction action = MappingActionFactory.getMappingAction(actionStr);
        ComplexRule rule = new DefaultComplexRule(QNAME, ruleId, ruleType,
                sourceObject, target, action, map_actionResource, childRuleMap, mappingContext);
        
        // With templating off, the inner simple rule is given the raw source string as its source.
        if(!isTemplateRule){
            //For textTemplate=false we want to set legacy source original value in simple rule.
            SimpleRule simpleRule = (SimpleRule)((DefaultComplexRule)rule).getSimpleRule();
            simpleRule.setSource(source);
        }

        Map<String, Object> ruleInfoMap = new LinkedHashMap<String, Object>();
        ruleInfoMap.put("ruleId", ruleId);
        ruleInfoMap.put("QName", ruleQname); 
        ruleInfoMap.put("sourceString", source);
        ruleInfoMap.put("targetString", target);
        if(actionStr != null && actionStr.length() >0)
            ruleInfoMap.put("actionString", actionStr);
        if(actionResource != null && actionResource.length() > 0 )
            ruleInfoMap.put("actionResource", actionResource);
        ruleInfoMap.put("ruleType", ruleType);


        rule.setRuleInfo(ruleInfo);
        rule.setAttributeMap(attributeMap);


        String collectionAttribute = valueMap.get("collection");
        // Only "true", in any case, marks a collection; any other value, or none at all, gives
        // false.
        boolean isCollection = collectionAttribute != null && collectionAttribute.equalsIgnoreCase("true") ? true:false;
        rule.setIsCollection(isCollection);
        String groupContextELString = valueMap.get("groupcontext");

        // The group expression is set only when it is non-empty, so an empty attribute leaves the
        // rule without one.
        if (groupContextELString != null && groupContextELString.length() > 0) {
            ((DefaultComplexRule)rule).setGroupELExpression(groupContextELString);
        }

        if(LOG.debugEnabled()) { 
            String actionInfo = (actionStr != null && actionStr.length() >0 ? 
                    " ,action : "+ actionStr : "") + (actionResource != null && actionResource.length() > 0 ? 
                            " ,resource: "+ actionResource : "");

            String ruleDescription = new String("ruleQname:"+ruleQname+" ,ruleID : " + ruleId 
                    +" ,type : " + ruleType+" , source: "
                    + source +" , target: "+ target +
                    actionInfo);

            StringBuffer buffer = new StringBuffer();
            buffer.append("complexRule:"+ruleDescription);
            for(MappingRule innerRule : childRuleMap.values()) {

                buffer.append(" childRule:" + innerRule.toString());

            }
            String[] msgParams = new String[]{rule.getRuleInfo().toString()};
            LOG.debug(MessageFormatter.formatMessage(null, "MAP0322", msgParams, MappingConstants.MAP_MESSAGES));
              
        }
        return rule;
    }

    

    /**
     * Checks the rule's name and type, then runs it once, or repeatedly for a collection while a
     * for-each is still active. Afterwards it clears the collection's for-each markers.
     */
    public void executeRule(MappingRule rule, MappingContext context,
            RuleContext ruleContext, MappingRuleExecutor executor)
    throws MappingException {
        if(!QNAME.equals(rule.getQName()) && !QNAME_OLD.equals(rule.getQName())) {
            throw new MappingRuleExecutionException(MessageFormatter.formatMessage(null,"MAP0250",new Object[]{rule.getQName(),QNAME,ComplexRuleHandler.class},MappingConstants.MAP_MESSAGES));
        }
        // The rule must also be a DefaultComplexRule, because it is cast to that type below.
        if(!(rule instanceof ComplexRule)) {
            throw new MappingRuleExecutionException(MessageFormatter.formatMessage(null,"MAP0218",new Object[]{rule.getRuleInfo(),this.getClass(),ComplexRule.class},MappingConstants.MAP_MESSAGES));
        }

        if(LOG.debugEnabled()) {
            LOG.debug(MessageFormatter.formatMessage(null, "MAP0246", new String[]{rule.getRuleId()}, MappingConstants.MAP_MESSAGES));
        }
        ComplexRule complexRule = (ComplexRule)rule;
        DefaultComplexRule defaultComplexRule = (DefaultComplexRule)rule;
        Object source = complexRule.getSource();
        boolean isCollection = complexRule.getIsCollection();
        // Template mode is read again from the rule info on every execution, using the same check
        // as createModel.
        boolean isTextTemplate = checkIfTemplateRule(rule.getRuleInfo());

        Object groupContext = null;
        Object oldGroupContext = null;

        boolean inForEach = false;
        // A collection rule re-runs its whole body while this context or a child still reports an
        // active for-each; the group context is fetched afresh on each pass. A collection whose
        // group for-each yields nothing runs no pass. A non-collection rule runs exactly once.
        do{
            oldGroupContext = groupContext;
            // Fetched afresh on every pass, so each pass of a collection can see a different group
            // context.
            groupContext = defaultComplexRule.getGroupContext();
            // The loop stops before running only when all of these hold: the rule is a collection,
            // no for-each was seen yet in this call, there is no group context, and a done marker
            // was left in the context. For example, a first pass with a null group context and
            // "done_processing_foreach" present exits at once.
            if(isCollection && !inForEach && groupContext == null && ruleContext.getContextObject("done_processing_foreach") != null) {
                //no earlier item's group context is left behind.
                ruleContext.removeContextObject("GROUP_CONTEXT");
                break;
            }

            // The template path runs the simple rule even when the source is null; the other path
            // does not.
            if(isTextTemplate)
                executeTemplateRule(rule, context, ruleContext, executor,	complexRule, source, groupContext);
            else
                executeNonTemplateRule(rule, context, ruleContext, executor, complexRule, source, groupContext);

            //check if a foreach occurred and need to do iterations
            inForEach = inForEach(ruleContext);
        }while(isCollection && inForEach); 

        // Reached with inForEach false after both a normal exit and the break, so a finished
        // collection always resets here.
        if(isCollection && !inForEach){
            //make sure for subsequent pass through this rule, for-each is not incorrectly redirected.
            resetRuleContextForEach(ruleContext);
        }

    }

    /**
     * Does nothing at all when the source is null. Otherwise child rules run first, so their
     * contexts hold their results before the simple rule runs.
     */
    protected void executeNonTemplateRule(MappingRule rule,
            MappingContext context, RuleContext ruleContext,
            MappingRuleExecutor executor, ComplexRule complexRule,
            Object source, Object groupContext) throws MappingException {
        if(source != null) {

            if (groupContext != null) {
                // A null group context adds nothing, so a value stored on an earlier pass stays in
                // place.
                ruleContext.addContextObject("GROUP_CONTEXT", groupContext);
            }

            //Execute child rules 
            executeChildRules((ComplexRule)rule, source, context, ruleContext, executor);

            SimpleRule simpleRule = (SimpleRule)((DefaultComplexRule)complexRule).getSimpleRule();
            executor.execute(simpleRule, context, ruleContext);

        }//end if source!=null		
    }


    /**
     * Merges the template and resolves each inserted reference by running the matching child rule.
     * It returns the merged text.
     */
    protected String parseTemplatizedStructure(final ComplexRule complexRule, Object source, 
            final MappingContext context, final RuleContext ruleContext, final MappingRuleExecutor executor){
        // One map is shared by every token in this merge. When it already holds a parameter for a
        // token, that value is returned without running the child rule again.
        final ParameterMap parameterMap = new DefaultParameterMap();
        // The current context comes from the thread-local slot, not from the ruleContext argument,
        // and it must be a ComplexRuleContext for the casts below.
        final RuleContext currentRuleContext = ThreadLocalContexts.getThreadLocalContext("RULE_CONTEXT", RuleContext.class);
        // Clears the flag from an earlier pass, so it is set again only by children that are still
        // in a for-each.
        currentRuleContext.removeContextObject("child_processing_foreach");
        Object parseValue = templateEngineWrapper.mergeTemplate(source, new VelocityReferenceInsertionCallbackHandler() {
            @Override
            public Object referenceInsert(String ref, Object value) {
                String emptyString = "";
                Map<String,MappingRule> ruleMap = complexRule.getRuleMap(); 
                // Drops the first character of the reference, so "$title" looks up the child rule
                // and parameter named "title".
                String tokenName = ref.substring(1); 
                MappingRule rule = ruleMap.get(tokenName); 
                Parameter param = parameterMap.getParameter(tokenName);

                if(param == null){
                    //Get the rule context of the child.
                    RuleContext innerRuleContext = ((ComplexRuleContext)currentRuleContext).getChildContext(rule);
                    if(innerRuleContext == null){
                        innerRuleContext = RuleContextFactory.getRuleContext(rule);			
                        ((RuleReferenceContext)innerRuleContext).setParentContext(ruleContext);
                        ((ComplexRuleContext)currentRuleContext).setChildContext(rule, innerRuleContext);
                    }

                    // The shared map is handed to the child under the ParameterMap class key; the
                    // child's value is read back from there below.
                    innerRuleContext.addContextObject(ParameterMap.class, parameterMap);
                    
                    //If rule is null it means the childrule identified by the token name doesn't exist. 
                    if(rule == null) {
                        if(LOG.warnEnabled()) {
                            String message = MessageFormatter.formatMessage(null,"MAP0228",new Object[]{tokenName,complexRule,ref},MappingConstants.MAP_MESSAGES);
                            logWarn(message,null,context);	
                        }
                        return emptyString;	
                    }

                    //Before executing the child rule, set the current rule context against the thread, so that we can use it later.
                    ThreadLocalContexts.setThreadLocalContext("RULE_CONTEXT", innerRuleContext);

                    // A failing child is logged but does not abort the merge; the lookups below
                    // then decide what is inserted.
                    try{
                        executor.execute(rule,context,innerRuleContext);
                    }catch(Exception e){
                        String message = MessageFormatter.formatMessage(null,"MAP0222",new Object[]{rule,complexRule,ref},MappingConstants.MAP_MESSAGES);
                        logError(message, e, context);
                    }

                    //If child rule has foreach, we want to return the control back to parent so that parent can do remaining siblings
                    if(inForEach(innerRuleContext)){
                        ruleContext.addContextObject("child_processing_foreach", true);
                    }

                    //After executing the child rule, reset the current rule context again for current rule.
                    ThreadLocalContexts.setThreadLocalContext("RULE_CONTEXT", currentRuleContext);
                    //the child rule will add the parsed value in its rule context which we can get by creating the value map. 
                    ParameterMap templateValueMap = (ParameterMap)innerRuleContext.getContextObject(ParameterMap.class); 
                    //If templateValueMap is null it means the child rule didn't produce a valueMap
                    if(templateValueMap == null) {
                        if(LOG.warnEnabled()) {
                            String message = MessageFormatter.formatMessage(null,"MAP0230",new Object[]{rule,complexRule,ref},MappingConstants.MAP_MESSAGES);
                            logWarn(message,null,context);	
                        }
                        return emptyString;	
                    }
                    // The child must publish a parameter under the same name as the token.
                    param = templateValueMap.getParameter(tokenName);
                    if(param == null) {
                        if(LOG.warnEnabled()) {
                            String message = MessageFormatter.formatMessage(null,"MAP0232",new Object[]{tokenName,rule,complexRule,ref},MappingConstants.MAP_MESSAGES);
                            logWarn(message,null,context);	
                        }
                        return emptyString;	
                    }
                }


                // A present parameter with a null value is also rendered as an empty string, with
                // a warning.
                if(param.getParameterValue() == null) {
                    if(LOG.warnEnabled()) {
                        String message = MessageFormatter.formatMessage(null,"MAP0232",new Object[]{tokenName,rule,complexRule,ref},MappingConstants.MAP_MESSAGES);
                        logWarn(message,null,context);	
                    }
                    return emptyString;	
                }

                return param.getParameterValue();

            }
        });
        // The merge result is turned into a string with toString.
        return parseValue.toString();
    }

    /**
     * Runs every child rule in the iteration order of the rule map, each with its own cached
     * context. The thread-local slot is swapped to the child's context around each call.
     */
    protected void executeChildRules(final ComplexRule complexRule,Object source, 
            final MappingContext context, final RuleContext ruleContext, final MappingRuleExecutor executor){	
        // Like the template path, this reads the current context from the thread-local slot and
        // clears the child for-each flag from an earlier pass.
        final RuleContext currentRuleContext = ThreadLocalContexts.getThreadLocalContext("RULE_CONTEXT", RuleContext.class);
        currentRuleContext.removeContextObject("child_processing_foreach");
        Map<String,MappingRule> ruleMap = complexRule.getRuleMap(); 
        Set<String> ruleKeys = ruleMap.keySet();
        for(String ref : ruleKeys) {
            MappingRule rule = ruleMap.get(ref);
            // A null map entry only produces a warning; the other children still run.
            if(rule != null){
                //Get the rule context of the child.
                RuleContext innerRuleContext = ((ComplexRuleContext)currentRuleContext).getChildContext(rule);
                if(innerRuleContext == null){
                    innerRuleContext = RuleContextFactory.getRuleContext(rule);			
                    ((RuleReferenceContext)innerRuleContext).setParentContext(ruleContext);
                    ((ComplexRuleContext)currentRuleContext).setChildContext(rule, innerRuleContext);
                }

                //Before executing the child rule, set the current rule context against the thread, so that we can use it later.
                ThreadLocalContexts.setThreadLocalContext("RULE_CONTEXT", innerRuleContext);

                // Any exception from a child is logged, and the loop goes on with the next child.
                try{
                    executor.execute(rule,context,innerRuleContext);
                }catch(Exception e){
                    String message = MessageFormatter.formatMessage(null,"MAP0222",new Object[]{rule,complexRule,ref},MappingConstants.MAP_MESSAGES);
                    logError(message, e, context);
                }

                //If child rule has foreach, we want to return the control back to parent so that parent can do remaining siblings
                if(inForEach(innerRuleContext)){
                    ruleContext.addContextObject("child_processing_foreach", true);
                } 

                //After executing the child rule, reset the current rule context again for current rule.
                ThreadLocalContexts.setThreadLocalContext("RULE_CONTEXT", currentRuleContext);
            }else{
                //If rule is null it means the childrule identified by the token name doesn't exist. 
                if(LOG.warnEnabled()) {
                    String message = MessageFormatter.formatMessage(null,"MAP0228",new Object[]{ref,complexRule,ref},MappingConstants.MAP_MESSAGES);
                    logWarn(message,null,context);	
                }
            }
        }
    }

    /**
     * Returns true when either "processing_foreach" or "child_processing_foreach" holds Boolean
     * true. A null context, a missing entry or a non-Boolean value gives false.
     */
    private boolean inForEach(RuleContext ruleContext) {
        boolean inForEach = false;
        if(!inForEach && ruleContext != null){
            Object forEachObj = ruleContext.getContextObject("processing_foreach");
            if(forEachObj != null && ( forEachObj instanceof Boolean) && ((Boolean) forEachObj)){
                inForEach = true;
            }

            forEachObj = ruleContext.getContextObject("child_processing_foreach");
            if(forEachObj != null && ( forEachObj instanceof Boolean) && ((Boolean) forEachObj)){
                inForEach = true;
            }
        }
        return inForEach;
    }
    
    /**
     * Clears the done marker, the processing flag and the ForEachProcessor entry, but only when
     * the processing flag is not Boolean true. It leaves "child_processing_foreach" in place.
     */
    private void resetRuleContextForEach(RuleContext ruleContext){
        if(ruleContext != null){
            Object forEachObj = ruleContext.getContextObject("processing_foreach");
            if(forEachObj == null || !( forEachObj instanceof Boolean) || !((Boolean) forEachObj)){
                ruleContext.removeContextObject("done_processing_foreach");
                ruleContext.removeContextObject("processing_foreach");
                ruleContext.removeContextObject(ForEachProcessor.class);
            }
        }
    }
   
    /**
     * Creates the Velocity wrapper and initialises it. It must be called before createModel or
     * executeRule meet a template rule.
     */
    public void init() {
        templateEngineWrapper = new VelocityEngineWrapper();
        templateEngineWrapper.init();
    }
    /**
     * A null rule info or a missing attribute counts as a template rule. Only "false", in any
     * case, returns false, so "no" still returns true.
     */
    protected boolean checkIfTemplateRule(RuleInfo ruleInfo){
        //rules with textTemplate="false" set against them are not parsed as a template.
        String templateAttr = ruleInfo == null ? null : ruleInfo.getAttribute(TEXT_TEMPLATE);
        if(templateAttr != null && templateAttr.equalsIgnoreCase("false"))
            return false;		
        return true;
    }
    /**
     * Stores the raw source under STRUCTURE, merges it, and puts the merged text under
     * "sourceValue" before running the simple rule. When the source is null, "sourceValue" is set
     * to null and the simple rule still runs.
     */
    protected void executeTemplateRule(MappingRule rule,
            MappingContext context, RuleContext ruleContext,
            MappingRuleExecutor executor, ComplexRule complexRule,
            Object source, Object groupContext) throws MappingException {
        Object sourceAfterParsing = null;
        if(source != null){

            ruleContext.addContextObject(STRUCTURE, source);
            if (groupContext != null) {
                ruleContext.addContextObject("GROUP_CONTEXT", groupContext);
            }
            sourceAfterParsing = parseTemplatizedStructure((ComplexRule)rule, source, context, ruleContext, executor);
            if(LOG.debugEnabled())
                LOG.debug(MessageFormatter.formatMessage(null,"MAP0234",new Object[]{rule.getRuleId(),sourceAfterParsing},MappingConstants.MAP_MESSAGES));

        }//end if source!=null 

        SimpleRule simpleRule = (SimpleRule)((DefaultComplexRule)complexRule).getSimpleRule();
        ruleContext.addContextObject("sourceValue", sourceAfterParsing);
        executor.execute(simpleRule, context, ruleContext);
    }
    /**
     * When the mapping context has a log map, the error goes into the current rule's queue with
     * ERROR severity and its exception. Otherwise it is logged directly.
     */
    private void logError(String msg,Exception e,MappingContext context){	
        RulesLogMessageMap logMap = context.getLogMapForCurrentRules();
        if (logMap == null) {
            LOG.error(msg, e);
        } else {
                Queue<LogMessageInfo> queue = logMap.getCurrentRuleQueue();
                DefaultLogMessageInfo messageInfo = new DefaultLogMessageInfo(msg,LogMessageInfo.Severity.ERROR,e);
                queue.add(messageInfo);
        }
    }

    /**
     * Works like logError, but with WARN severity; the exception argument is not used in either
     * branch.
     */
    private void logWarn(String msg,Exception e,MappingContext context){	
        RulesLogMessageMap logMap = context.getLogMapForCurrentRules();
        if (logMap == null) {
            LOG.warn(msg);
        } else {
                Queue<LogMessageInfo> queue = logMap.getCurrentRuleQueue();
                DefaultLogMessageInfo messageInfo = new DefaultLogMessageInfo(msg,LogMessageInfo.Severity.WARN);
                queue.add(messageInfo);
        }
    }

    /**
     * Returns null for a missing value and only logs it at debug level, passing the name and then
     * the element.
     */
    private String getValue(Map<String, String> valueMap, Element elem, String name, String logCode) {
        String value = valueMap.get(name);
        if(value == null && LOG.debugEnabled()) {
            LOG.debug(MessageFormatter.formatMessage(null, logCode, new Object[]{name, elem}, MappingConstants.MAP_MESSAGES));
        }
        return value;
    }

    /**
     * Throws for a missing value. The message gets the element and then the name, the reverse of
     * the order getValue uses.
     */
    private String getMandatoryValue(Map<String, String> valueMap, Element elem, String name, String logCode) 
    throws MappingRuleParserException {
        String value = valueMap.get(name);
        if(value == null) {
            throw new MappingRuleParserException(MessageFormatter.formatMessage(null,logCode,new Object[]{elem,name},MappingConstants.MAP_MESSAGES)); 
        }
        return value;    	
    }

}//end class
