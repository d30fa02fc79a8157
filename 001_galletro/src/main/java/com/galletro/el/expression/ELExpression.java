package com.galletro.el.expression;

import javax.el.ValueExpression;

/**
 * A parsed mapping expression, evaluated or assigned in an ExpressionContext.
 */
public class ELExpression {

    private final ValueExpression valueExpression;

    /**
     * Package-private: instances come from ELExpressionFactory.
     */
    ELExpression(ValueExpression valueExpression) {
        this.valueExpression = valueExpression;
    }

    public Object getValue(ExpressionContext context) {
        // The context supplies the resolver, variables and functions used during evaluation.
        return valueExpression.getValue(context);
    }

    public void setValue(ExpressionContext context, Object value) {
        valueExpression.setValue(context, value);
    }

    /**
     * @return the expression text
     */
    public String toString() {
        return valueExpression.getExpressionString();
    }
}
