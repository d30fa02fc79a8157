/*
 * Keeps the name, source, target, action and attributes that a rule was parsed from, and prints
 * them as one line for messages.
 */
package com.galletro.el.mapping.model.impl;

import com.galletro.el.mapping.model.RuleInfo;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The default implementation of RuleInfo.
 */
public class RuleInfoImpl implements RuleInfo {

    private final QName qName;
    private final String source;
    private final String target;
    private final String action;
    private final Map<String, String> attributes;

    public RuleInfoImpl(QName qName, String source, String target, String action, Map<String, String> attributes) {
        this.qName = qName;
        this.source = source;
        this.target = target;
        this.action = action;
        this.attributes = attributes;
    }

    public String getAttribute(String name) {
        // A null attribute map is allowed and makes every lookup return null.
        return attributes == null ? null : attributes.get(name);
    }

    public String toString() {
        // Leaves out the action part when it is null or empty, as in "rule {ns}map id=r1 source=a
        // target=b".
        return "rule " + qName + " id=" + getAttribute("id") + " source=" + source + " target=" + target
                + (action == null || action.length() == 0 ? "" : " action=" + action);
    }
}
