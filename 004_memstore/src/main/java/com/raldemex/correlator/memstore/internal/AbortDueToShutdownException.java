/*
 * Unchecked exception that reports work abandoned because a shutdown has begun.
 */
package com.raldemex.correlator.memstore.internal;

public class AbortDueToShutdownException extends RuntimeException {
	
	private static final long serialVersionUID = 1301641378339045709L;

	public AbortDueToShutdownException(String message) {
		super(message);
	}

}
