package com.galletro.mapping.conditionalRule.processing.impl;

import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.ELExpression;
import com.galletro.el.expression.ELUtils;
import com.galletro.el.expression.ExpressionContext;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.util.MappingConstants;
import com.galletro.mapping.conditionalRule.processing.ConditionEvaluator;
import com.galletro.mapping.conditionalRule.processing.ConditionalRuleException;

import javax.el.ELException;

/**
 * Evaluates conditions as EL expressions with the source types of the mapping context; the value
 * is coerced to a boolean as EL does (null and "" are false, text is true only for "true").
 */
public class ExpressionBasedConditionEvaluator implements ConditionEvaluator {

	public boolean evaluateCondition(Object condition, MappingContext mappingContext)
			throws ConditionalRuleException {
		try {
			// A parsed expression is reused; anything else is parsed from its String.valueOf text
			// on every call, so a null condition is parsed as the text "null".
			ELExpression expression = condition instanceof ELExpression ? (ELExpression) condition
					: ELUtils.createELExpression(String.valueOf(condition), mappingContext);
			ExpressionContext context = ELUtils.createExpressionContext(mappingContext);
			context.putContext(MappingContext.class, mappingContext);
			// EL coercion gives true only for true or the text "true": "yes" gives false, not an
			// error. A failed coercion throws ELException, which is wrapped below.
			return (Boolean) context.convertToType(expression.getValue(context), Boolean.class);
		} catch (ELException e) {
			// Only ELException is wrapped; other runtime exceptions pass through unchanged.
			throw new ConditionalRuleException(MessageFormatter.formatMessage(null, "CONDITIONAL_0010",
					new Object[] { condition, e.getMessage() }, MappingConstants.MAP_MESSAGES), e);
		}
	}
}
