package com.galletro.el.mapping.model;

import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.RuleContext;

/**
 * A rule that runs itself.
 */
public interface ExecutableRule {

    /**
     * @return the value set on the target, or null
     */
    Object executeRule(MappingContext mapContext, RuleContext ruleContext);
}
