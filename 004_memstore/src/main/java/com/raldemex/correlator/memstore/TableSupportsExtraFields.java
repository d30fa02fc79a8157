package com.raldemex.correlator.memstore;

/**
 * Marker interface used to indicate that a particular table's rows support extra 
 * fields beyond those defined in the table's schema.
 */
public interface TableSupportsExtraFields {

}
