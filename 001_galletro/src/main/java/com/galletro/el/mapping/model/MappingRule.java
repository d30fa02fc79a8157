package com.galletro.el.mapping.model;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A mapping rule, run by the rule handler of its name.
 */
public interface MappingRule {

    /**
     * The qualified name of the rule element; DefaultMappingRuleExecutor looks up the handler by
     * it.
     */
    QName getQName();

    String getRuleId();

    RuleInfo getRuleInfo();

    void setRuleInfo(RuleInfo ruleInfo);

    /**
     * Sets the attributes of the rule element, namespace declarations included.
     */
    void setAttributeMap(Map<String, String> attributeMap);

    /**
     * Set if the source is iterated (collection="true").
     */
    void setIsCollection(boolean isCollection);

    boolean getIsCollection();
}
