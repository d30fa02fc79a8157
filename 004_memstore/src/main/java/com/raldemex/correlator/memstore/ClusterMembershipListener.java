package com.raldemex.correlator.memstore;

/**
 * Listener that will receive calls when the cluster membership changes
 * (e.g. a new correlator joins or a correlator that was already in the cluster
 * disconnects).
 *
 */
public interface ClusterMembershipListener {
	/**
	 * Called from AbstractStore.fireClusterMembersChanged, outside the store lock.
	 */
	public void onClusterMembersChanged();
}
