/*
 * Models a complex mapping rule that pairs a target EL expression with named group expressions and
 * a pseudo simple rule that carries its action. Construction first sets up the target and group
 * expression contexts, built from a MappingContext's source and target resolvers, variables and
 * methods when one is given and universal contexts otherwise. It then stores the fields and builds
 * the pseudo simple rule from them. getGroupContext evaluates each group expression with the
 * thread-local mapping and rule contexts. While it runs, it puts namespace and attribute data into
 * the mapping context and removes it in a finally block. Non-null results are gathered into a
 * GroupContextMap.
 */
package com.galletro.el.mapping.model.impl;

import com.raldemex.util.Logger;
import com.galletro.adapters.util.dom.DOMUtils;
import com.galletro.el.expression.ELExpression;
import com.galletro.el.expression.ELExpressionFactory;
import com.galletro.el.expression.ExpressionContext;
import com.galletro.el.expression.ExpressionContextFactory;
import com.galletro.el.expression.foreach.ForEachProcessor;
import com.galletro.el.expression.foreach.ForEachProcessorList;
import com.galletro.el.mapping.MappingAction;
import com.galletro.el.mapping.MappingActionFactory;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.context.GroupContextMap;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.mapping.context.impl.GroupContextImpl;
import com.galletro.el.mapping.handlers.SimpleRuleHandler;
import com.galletro.el.mapping.model.ComplexRule;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.RuleInfo;
import com.galletro.el.mapping.model.SimpleRule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class DefaultComplexRule implements ComplexRule {
  protected QName qName; // rule Qualified name
  
  protected Object source;

  protected ELExpression target;
  
  /**
   * Compiled group expressions keyed by context name, with "" for an unnamed group; filled by
   * setGroupELExpression and read by getGroupContext.
   */
  protected Map<String, ELExpression> groupELExpressions;

  /**
   * Context the group expressions are compiled against; when a MappingContext is given it combines
   * source and target resolvers, variables and methods.
   */
  protected ExpressionContext groupELContext;

  protected MappingAction action;

  protected String[] actionResources;

  protected String ruleType;

  protected Map<String, MappingRule> ruleMap;

  /**
   * Built once at construction from the field values current then; later setters on this rule
   * change only this rule's own fields, except setRuleInfo.
   */
  protected MappingRule simpleRule;

  protected String ruleID;

  protected ExpressionContext targetContext;

  protected RuleInfo ruleInfo;

  protected Map<String, String> attributeMap;
  
  /**
   * Private copy of the global namespace map, plus any xmlns definitions taken from the attribute
   * map; it is published to the mapping context only while group expressions run.
   */
  protected Map<String, String> namespaceMap;

  /**
   * Cache of ruleInfo.toString(), filled on the first toString call made while ruleInfo is set.
   */
  protected String ruleInfoString;

  protected boolean isCollection;

  protected static final Logger LOG = Logger.getLogger(DefaultComplexRule.class);

  public DefaultComplexRule(QName qName, String ruleID, String ruleType,
      Object source, String target, MappingAction action,
      String[] actionResources, Map<String, MappingRule> ruleMap, MappingContext mapContext) {
    // With a context, both expression contexts are created here, so createELContexts in init sees
    // them non-null and keeps them instead of using the universal context.
    if (mapContext!=null) {
      updateNamespaceMap(mapContext);
      targetContext = ExpressionContextFactory.createExpressionContext(
          mapContext.getTargetResolvers(), mapContext.getTargetVariables(),
          mapContext.getTargetMethods(), mapContext
              .getExpressionContextFactoryHelper());
      groupELExpressions = new HashMap<>();
    
      // Source entries come first, then target entries; for example source resolvers [s1] and
      // target resolvers [t1, t2] give [s1, t1, t2].
      String[] groupResolvers = concat(mapContext.getSourceResolvers(), mapContext.getTargetResolvers());
      String[] groupVariables = concat(mapContext.getSourceVariables(), mapContext.getTargetVariables());
      String[] groupMethods = concat(mapContext.getSourceMethods(), mapContext.getTargetMethods());
        
      groupELContext = ExpressionContextFactory.createExpressionContext(
          groupResolvers, groupVariables,
          groupMethods, mapContext
              .getExpressionContextFactoryHelper());
    }
    // init must run before createSimpleRule, because the pseudo rule copies target, action,
    // actionResources and ruleType from the fields that init sets.
    init(qName, ruleID, ruleType, source, target, action, actionResources,
        ruleMap);
    simpleRule = createSimpleRule();
  }

  protected void updateNamespaceMap(MappingContext mapCtxt) {
    // The map is copied rather than kept, so that merging rule-level namespaces in setAttributeMap
    // does not change the shared global entry.
    Map nsMap = (Map) mapCtxt.getObject("GLOBAL_NAMESPACE_MAP");
    if (nsMap!=null) {
      namespaceMap = new HashMap<String, String>();
      namespaceMap.putAll(nsMap);
    }
  }

  /**
   * Without a MappingContext, createELContexts in init falls back to the universal expression
   * context for both target and group expressions.
   */
  public DefaultComplexRule(QName qName, String ruleID, String ruleType,
      Object source, String target, MappingAction action,
      String[] actionResources, Map<String, MappingRule> ruleMap) {
    init(qName, ruleID, ruleType, source, target, action, actionResources,
        ruleMap);
    simpleRule = createSimpleRule();
  }

  public DefaultComplexRule(QName qName, String ruleID, String ruleType,
      Object source, ELExpression target, MappingAction action,
      String[] actionResources, Map<String, MappingRule> ruleMap) {
    init(qName, ruleID, ruleType, source, target, action, actionResources,
        ruleMap);
    simpleRule = createSimpleRule();
  }

  /**
   * Leaves simpleRule null; setRuleInfo checks for that case.
   */
  public DefaultComplexRule() {
    createELContexts();
  }

  private void init(QName qName, String ruleID, String ruleType, Object source,
      String target, MappingAction action, String[] actionResources,
      Map<String, MappingRule> map) {
    // The target string is compiled against targetContext, so the context must exist before
    // createExpression is called.
    createELContexts();// create context first
    ELExpression e = ELExpressionFactory.createExpression(targetContext,
        target);
    init(qName, ruleID, ruleType, source, e, action, actionResources, map);
  }

  private void init(QName qName, String ruleID, String ruleType, Object source,
      ELExpression target, MappingAction action, String[] actionResources,
      Map<String, MappingRule> ruleMap) {
    this.qName = qName;
    this.ruleID = ruleID;
    this.ruleType = ruleType;
    this.source = source;
    this.action = action;
    this.actionResources = actionResources;
    this.ruleMap = ruleMap;

    this.target = target;
    isCollection = false;
  }

  public Object getSource() {
    return source;
  }

  public ELExpression getTarget() {
    return target;
  }

  public ExpressionContext getTargetContext() {
    return targetContext;
  }

  public String[] getMappingActionResources() {
    return actionResources;
  }

  public void setSource(Object source) {
    this.source = source;
  }

  /**
   * Compiles against targetContext, creating the universal context first if none exists; the
   * already built pseudo rule keeps its old target.
   */
  public void setTarget(String target) {
    createELContexts();// create context
    this.target = ELExpressionFactory.createExpression(targetContext, target);
  }

  public void setTarget(ELExpression target) {
    this.target = target;
  }

  public Map<String, MappingRule> getRuleMap() {
    return ruleMap;
  }

  public void setRuleMap(Map<String, MappingRule> ruleMap) {
    this.ruleMap = ruleMap;
  }

  public String getRuleType() {
    return ruleType;
  }

  public void setRuleType(String ruleType) {
    this.ruleType = ruleType;
  }

  public QName getQName() {
    return qName;
  }

  public String getRuleId() {
    return ruleID;
  }

  public void setRuleId(String ruleID) {
    this.ruleID = ruleID;
  }

  public void setAction(MappingAction action) {
    this.action = action;
  }

  public void setAction(String actionStr) {
    this.action = MappingActionFactory.getMappingAction(actionStr);
  }

  public void setMappingActionResources(String[] actionResources) {
    this.actionResources = actionResources;
  }

  public MappingAction getMappingAction() {
    return this.action;
  }

  public MappingRule getSimpleRule() {
    return simpleRule;
  }

  private void createELContexts() {
    // Only fills gaps, so contexts built from a MappingContext in the constructor are never
    // replaced.
    if (targetContext == null) {
      targetContext = ExpressionContextFactory.getUniversalExpressionContext();
    }

    if (groupELContext == null) {
      // The expression map is reset only together with a missing group context, so expressions
      // already added stay in place on later calls.
      groupELExpressions = new HashMap<String, ELExpression>();
      groupELContext = ExpressionContextFactory.getUniversalExpressionContext();
    }
  }

  public void setQName(QName qName) {
    this.qName = qName;
  }

  /**
   * Forwards the info to the pseudo rule, since createSimpleRule ran while ruleInfo was still
   * unset in every constructor.
   */
  public void setRuleInfo(RuleInfo info) {
    this.ruleInfo = info;

    if (this.simpleRule != null) {
      this.simpleRule.setRuleInfo(info);
    }
  }

  public RuleInfo getRuleInfo() {
    return ruleInfo;
  }

  /*
   * Builds the pseudo simple rule that carries the action of this complex rule.
   */
  private SimpleRule createSimpleRule() {
    DefaultSimpleRule rule = new DefaultSimpleRule();
    // The pseudo rule is given a fixed id and the SimpleRuleHandler QName, so it can be processed
    // like any simple rule.
    rule.setRuleId("DEFAULT_RULE_ID");
    rule.setRuleType(ruleType);

    rule.setTargetContext(targetContext);
    rule.setTarget(target);
  
    // The group context is used as the source context, so the action's expressions can reach both
    // source and target resolvers.
    rule.setSourceContext(groupELContext);

    rule.setMappingActionResources(actionResources);
    rule.setAction(action);

    rule.setQName(SimpleRuleHandler.QNAME);
    Map<String, String> ruleInfoMap = new HashMap<String, String>();
    ruleInfoMap.put("ruleId",
        "Pseudo rule for complex rule with ruleId=" + ruleID);
    rule.setRuleInfo(getRuleInfo());
    return rule;
  }

  public String toString() {
    // Returns null while no ruleInfo is set; once cached, the string is not refreshed by a later
    // setRuleInfo.
    if (ruleInfoString==null && ruleInfo!=null) {
      ruleInfoString = ruleInfo.toString();
    }
    return ruleInfoString;
  }

  public void setAttributeMap(Map<String, String> attributeMap) {
    this.attributeMap = attributeMap;
    if (attributeMap!=null) {
      // Namespace definitions found in the attributes are merged over the existing ones, so an
      // attribute prefix replaces a global prefix of the same name.
      Map<String,String> nsMap = DOMUtils.getNamespaceDefinitions(attributeMap);
      if (this.namespaceMap==null) {
        this.namespaceMap = new HashMap<String, String>();
      }
      if (nsMap!=null && !nsMap.isEmpty()) {
        this.namespaceMap.putAll(nsMap);
      }
    }
  }

  public Map<String, String> getAttributeMap() {
    // Created lazily so that getGroupContext can read action_output_format from it without a null
    // check.
    if (attributeMap == null) {
      attributeMap = new HashMap<String, String>();
    }
    return attributeMap;
  }

  public void setGroupELExpression(String el) {
    createELContexts();
    // For example "line::/order/line;//customer" yields two groups: "line" mapped to /order/line
    // and "" mapped to //customer.
    String[] groups = el.split(";");
    // split drops trailing empty strings, so this is reached only when el contains nothing but
    // semicolons, such as ";;"; an empty el gives one empty group.
    if (groups.length == 0 && LOG.errorEnabled()) {
      LOG.warn("No group contexts defined for rule " + getRuleInfo());
    }
    for (int i = 0; i < groups.length; i++) {
      String[] elements = groups[i].split("::");
      String groupELContextName;
      String groupELString;
      // Only the first two parts of a "::" split are used, so in "a::b::c" the part "c" is
      // dropped.
      if (elements.length == 1) {// no context name
        groupELContextName = "";
        groupELString = elements[0];
      } else { // name also given
        groupELContextName = elements[0];
        groupELString = elements[1];
      }
      ELExpression elExpression = ELExpressionFactory.createExpression(
          groupELContext, groupELString);
      // A repeated name, including two unnamed groups, overwrites the earlier expression for that
      // name.
      groupELExpressions.put(groupELContextName, elExpression);
    }
  }

  public Object getGroupContext() {
    Object groupContext = null;
    GroupContextMap gcMap = null;
    boolean clearNamespaceMap=false;
    // Returns null when no group expressions are set or when every expression evaluates to null.
    if (groupELExpressions!= null && !groupELExpressions.isEmpty()) {
      // The per-call mapping and rule contexts are put into the copy returned here rather than
      // into groupELContext itself.
      ExpressionContext expressionContext = ExpressionContextFactory
          .createELContextCopy(groupELContext);
      MappingContext mappingContext = ThreadLocalContexts
          .getThreadLocalContext("MAPPING_CONTEXT",
              MappingContext.class);
      if (mappingContext!=null) {
        // The flag records whether this call added NAMESPACE_MAP, so the finally block removes
        // only an entry it put there.
        if (namespaceMap!=null && !namespaceMap.isEmpty()) {
          mappingContext.addObject("NAMESPACE_MAP", namespaceMap);
          clearNamespaceMap=true;
        }
        mappingContext.addObject("RuleAttributeMap", getAttributeMap());
        mappingContext.addObject("action_output_format", getAttributeMap().get("action_output_format"));
      }
      expressionContext.putContext(MappingContext.class, mappingContext);
      
      RuleContext ruleContext = ThreadLocalContexts.getThreadLocalContext("RULE_CONTEXT", RuleContext.class);
      expressionContext.putContext(RuleContext.class, ruleContext);

      final int expressionCount = groupELExpressions.size(); 
      // The list must exist before the loop, because setForEachProcessor reads it for each index
      // without a null check.
      maybeInitForEachList(expressionCount, ruleContext);

      final Set<Map.Entry<String, ELExpression>> elExpressions = groupELExpressions.entrySet();
      final Iterator<Map.Entry<String, ELExpression>> iter = elExpressions.iterator();
      
      int index = 0;
      // The entries added above are removed in the finally below, even when a group expression
      // throws.
      try {
      while (iter.hasNext()) {
        Map.Entry<String, ELExpression> entry = iter.next();
        String groupELContextName = entry.getKey();
        ELExpression groupELExpression = entry.getValue();

        // Indexes follow HashMap iteration order, not the order the groups were written in, so
        // processor i is paired with whichever entry comes i-th.
        setForEachProcessor(expressionCount, index++, ruleContext);
        
        Object groupValue = groupELExpression
            .getValue(expressionContext);
        // A null result adds no group, and the map is created only when the first non-null value
        // appears.
        if (groupValue != null) {
          if (gcMap == null) {
            gcMap = new GroupContextMap();
          }

          gcMap.addGroupContext(groupELContextName,
              new GroupContextImpl(groupELContextName, groupValue,
                  groupELExpression.toString()));

        }
      }

      } finally {
      // Removal happens even when an expression throws, so the rule's attributes do not leak into
      // later rules that share the thread-local mapping context.
      if (mappingContext!=null) {
        if (clearNamespaceMap) {
          mappingContext.delObject("NAMESPACE_MAP");
        }
        mappingContext.delObject("action_output_format");
        mappingContext.delObject("RuleAttributeMap");
      }
      }
      
      groupContext = gcMap;
    }

    return groupContext;
  }

  /**
   * Sets the ForEach processor for the expression at the given index when
   * more than one expression is specified.
   */
  private void setForEachProcessor(int expressionCount, int index,
      RuleContext ruleContext) {
    // With a single expression no processor is chosen, and the rule context is left as it was.
    if(expressionCount > 1 && ruleContext != null){
      ForEachProcessorList list = (ForEachProcessorList) ruleContext.getContextObject(ForEachProcessorList.class);
      ForEachProcessor processor = list.getProcessorAt(index);
      ruleContext.addContextObject(ForEachProcessor.class, processor);
    }
  }

  private void maybeInitForEachList(final int expressionCount, RuleContext ruleContext) {
    if (expressionCount > 1 && ruleContext != null) {
      ForEachProcessorList list = (ForEachProcessorList) ruleContext.getContextObject(ForEachProcessorList.class);
      // An existing list in the rule context is reused, so repeated calls keep the same processors
      // per index.
      if (list == null) {
        list = new ForEachProcessorList(expressionCount);
        ruleContext.addContextObject(ForEachProcessorList.class, list);
      }
    }
  }
  
  public void setIsCollection(boolean isCollection) {
    this.isCollection = isCollection;
  }

  public boolean getIsCollection() {
    return isCollection;
  }
  
  /**
 * Concatenates two arrays, null-safe (as much as possible). Returns first array if second is null, and vice-versa. If both are null, returns second.
 */
  public <T> T[] concat(T[] first, T[] second) {
// For example first [a, b] and second [c] give [a, b, c]; the result's array type comes from
// first.
if (first != null && second != null ) {
 T[] result = Arrays.copyOf(first, first.length + second.length);
 System.arraycopy(second, 0, result, first.length, second.length);
 return result;
}
if (first != null ) {
 return first;
}
return second;
}
  
}
