package com.raldemex.correlator.memstore.notifications;

/**
 * Holds only the native bridge used to deliver notification events.
 */
class CorrelatorInterface {

	/** Sends an event to the Correlator context with the given id.
	 */
 	public static native void sendEventTo(String eventText, long contextId);
}
