/*
 * Stand-in for the correlator host's native side of
 * com.raldemex.correlator.memstore.notifications.CorrelatorInterface.sendEventTo:
 * hands each call to com.raldemex.stubs.correlator.CorrelatorHost.deliver(String, long).
 * Loaded by CorrelatorHost.load(); an exception thrown by deliver reaches the Java caller.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_raldemex_correlator_memstore_notifications_CorrelatorInterface_sendEventTo(
		JNIEnv *env, jclass caller, jstring eventText, jlong contextId) {
	jclass host = (*env)->FindClass(env, "com/raldemex/stubs/correlator/CorrelatorHost");
	if (host == NULL) return; /* NoClassDefFoundError pending */
	jmethodID deliver = (*env)->GetStaticMethodID(env, host, "deliver", "(Ljava/lang/String;J)V");
	if (deliver == NULL) return; /* NoSuchMethodError pending */
	(*env)->CallStaticVoidMethod(env, host, deliver, eventText, contextId);
}
