package com.galletro.el.expression;

import com.galletro.el.mapping.MappingContext;

/**
 * Expressions that stand on their own in a mapping, such as the conditions of a conditional rule
 * set, parsed and evaluated with the source types of the mapping context.
 */
public class ELUtils {

    /**
     * @param mappingContext
     *            the mapping context whose source types the expression uses, or null for the
     *            standard resolvers only
     */
    public static ELExpression createELExpression(String expression, MappingContext mappingContext) {
        return ELExpressionFactory.createExpression(createExpressionContext(mappingContext), expression);
    }

    /**
     * @return a context with the source resolvers, variables and methods of the mapping context
     */
    public static ExpressionContext createExpressionContext(MappingContext mappingContext) {
        if (mappingContext == null) {
            // Without a mapping context there are no source-specific resolvers, variables or
            // methods.
            return ExpressionContextFactory.getUniversalExpressionContext();
        }
        // Functions and variables are bound when the expression is parsed, so they come from the
        // mapping context's source types.
        return ExpressionContextFactory.createExpressionContext(mappingContext.getSourceResolvers(),
                mappingContext.getSourceVariables(), mappingContext.getSourceMethods(),
                mappingContext.getExpressionContextFactoryHelper());
    }
}
