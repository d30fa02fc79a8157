package com.raldemex.correlator.memstore;

/** Base class for errors you may encounter 
 * accessing the data grid.
 */
public class DistMemStoreProviderException extends RuntimeException {
	/**
	 * Fixed so serialized instances stay compatible while this class is unchanged.
	 */
	private static final long serialVersionUID = 8398132729059902140L;
	
	public DistMemStoreProviderException(String message) {
		super(message);
	}
	public DistMemStoreProviderException (Throwable cause) {
		super(cause);
	}
	public DistMemStoreProviderException (String message, Throwable cause) {
		super(message, cause);
	}
	
}
