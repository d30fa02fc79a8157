package com.galletro.el.expression;

/**
 * Creates the expression contexts of the mapping rules from resolver, variable and method types.
 * Types that the helper does not hold are taken from the ELRegistry.
 */
public class ExpressionContextFactory {

    /**
     * @param helper
     *            the helper holding locally registered types, or null to use the ELRegistry only
     */
    public static ExpressionContext createExpressionContext(String[] resolverTypes, String[] variableTypes,
            String[] methodTypes, ExpressionContextFactoryHelper helper) {
        // A fresh context per call, so resolvers, variables and methods of one rule do not end up
        // in the context of another.
        ExpressionContext context = new ExpressionContext();
        updateExpressionContext(context, resolverTypes, variableTypes, methodTypes, helper);
        return context;
    }

    /**
     * Replaces the resolver of the context with one built from the resolver types, and adds the
     * variables and methods of the given types.
     */
    public static void updateExpressionContext(ExpressionContext context, String[] resolverTypes,
            String[] variableTypes, String[] methodTypes, ExpressionContextFactoryHelper helper) {
        // A null helper is replaced by a new one for this call only; the caller's argument stays
        // null.
        if (helper == null) {
            helper = new ExpressionContextFactoryHelper();
        }
        helper.populateContext(resolverTypes, variableTypes, methodTypes, context);
    }

    /**
     * @return a new context with the standard resolvers only, no variables and no functions
     */
    public static ExpressionContext getUniversalExpressionContext() {
        // All three type arrays are null, so no resolver, variable or method types are asked for.
        return createExpressionContext(null, null, null, null);
    }

    /**
     * @return a copy for one evaluation: the same resolver, variables and functions, with its own
     *         context objects and resolution state
     */
    public static ExpressionContext createELContextCopy(ExpressionContext context) {
        // A copy per evaluation keeps one evaluation's context objects and resolution state out of
        // another.
        return context.copy();
    }
}
