package com.raldemex.correlator.memstore.notifications;

public enum RowChangedType {
	/** Indicates the type in the event sent to the correlator that an insert occurred. */
	INSERT,
	/** Indicates the type in the event sent to the correlator that a removal occurred. */
	REMOVE,
	/** Indicates the type in the event sent to the correlator that an update occurred. */
	UPDATE;

	/** Get a Monitor constant */
	long getConstantValue() {
		// Starts at 1, giving INSERT 1, REMOVE 2, UPDATE 3; reordering the constants changes the
		// sent values.
		return ordinal() + 1;
	}

}
