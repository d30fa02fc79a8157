package com.galletro.el.expression;

import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.context.GroupContextMap;
import com.galletro.el.mapping.context.RuleReferenceContext;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.mapping.context.impl.GroupContextImpl;

/**
 * Gives expressions access to the group contexts of the complex rules that are running.
 */
public class ExpressionActionExecutor {

    /**
     * Looks the name up in the "GROUP_CONTEXT" of the rule context running on this thread, then in
     * those of its parent contexts, nearest first.
     * 
     * @return the value of the named group context, or null if no running rule has one
     */
    public static Object getGroupContext(String name) {
        // Reads the rule context stored for the current thread, so it finds nothing when called
        // from another thread.
        RuleContext ruleContext = ThreadLocalContexts.getThreadLocalContext("RULE_CONTEXT", RuleContext.class);
        while (ruleContext != null) {
            Object groupContexts = ruleContext.getContextObject("GROUP_CONTEXT");
            if (groupContexts instanceof GroupContextMap) {
                GroupContextImpl groupContext = ((GroupContextMap) groupContexts).getGroupContext(name);
                // The nearest match wins and hides a group context of the same name further out.
                if (groupContext != null) {
                    return groupContext.getValue();
                }
            }
            // Only a RuleReferenceContext links to a parent; any other context ends the search.
            ruleContext = ruleContext instanceof RuleReferenceContext
                    ? ((RuleReferenceContext) ruleContext).getParentContext() : null;
        }
        return null;
    }
}
