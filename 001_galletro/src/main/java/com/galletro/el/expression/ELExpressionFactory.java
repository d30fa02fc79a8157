package com.galletro.el.expression;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;

/**
 * Parses mapping expressions with the javax.el ExpressionFactory.
 */
public class ELExpressionFactory {

    /**
     * One factory for all expressions; newInstance finds the EL implementation on the class path.
     */
    private static final ExpressionFactory FACTORY = ExpressionFactory.newInstance();

    /**
     * Parses the expression text with the functions and variables of the context. Text without
     * ${...} is a literal.
     */
    public static ELExpression createExpression(ExpressionContext context, String expression) {
        // The expected type is Object, so the result is returned without coercion.
        return new ELExpression(FACTORY.createValueExpression(context, expression, Object.class));
    }

    /**
     * @return an expression that always evaluates to the given object
     */
    public static ValueExpression createValueExpression(Object value) {
        return FACTORY.createValueExpression(value, Object.class);
    }
}
