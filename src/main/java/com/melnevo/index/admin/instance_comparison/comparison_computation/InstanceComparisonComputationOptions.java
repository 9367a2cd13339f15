/*
 * Carries what a comparison run needs: credentials for the remote instance, the snapshot id to use
 * on each side, and a username. Every field is final and set only in the constructor, so an
 * options object never changes after creation.
 */
package com.melnevo.index.admin.instance_comparison.comparison_computation;

import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.io.Serializable;

/**
 * Data class for storing the options of an instance comparison computation
 */
public class InstanceComparisonComputationOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept in serialized form along with the rest of the object, because the class implements
	 * Serializable and this field is not transient.
	 */
	private final InstanceCredentials remoteInstanceCredentials;
	private final String localSnapshotId;
	private final String remoteSnapshotId;
	private final String username;

	public InstanceComparisonComputationOptions(InstanceCredentials remoteInstanceCredentials, String localSnapshotId,
			String remoteSnapshotId, String username) {
		this.remoteInstanceCredentials = remoteInstanceCredentials;
		this.localSnapshotId = localSnapshotId;
		this.remoteSnapshotId = remoteSnapshotId;
		this.username = username;
	}

	public InstanceCredentials getRemoteInstanceCredentials() {
		return remoteInstanceCredentials;
	}

	public String getLocalSnapshotId() {
		return localSnapshotId;
	}

	public String getRemoteSnapshotId() {
		return remoteSnapshotId;
	}

	public String getUsername() {
		return username;
	}
}
