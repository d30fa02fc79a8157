/*
 * Unchecked exception thrown when a table is prepared with a different recorded schema.
 */
package com.raldemex.correlator.memstore.internal;

public class TableSchemaMismatchException extends RuntimeException {
	
	private static final long serialVersionUID = 1301641378339045709L;

	public TableSchemaMismatchException(String message) {
		super(message);
	}

}
