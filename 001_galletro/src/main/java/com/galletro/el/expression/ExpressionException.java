package com.galletro.el.expression;

import javax.el.ELException;

/**
 * Thrown when an expression cannot be evaluated in the mapping it runs in.
 */
public class ExpressionException extends ELException {

    /**
     * Extends ELException, so handlers catching ELException also catch this.
     */
    private static final long serialVersionUID = 1L;

    public ExpressionException(String message) {
        super(message);
    }
}
