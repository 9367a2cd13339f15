package com.melnevo.ide.commons.precommit;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;

/**
 * Identifies the target slot where analysis results are stored. This info can be used to identify a slot and select it
 * for viewing or later on use it for comparison with other slots.
 */
public final class TargetSlot {

	/** The id of the Melnevo server associated with the slot. */
	private final String serverId;

	/** The id of the Melnevo project associated with the slot. */
	private final String projectId;

	/**
	 * The branch of the pre-commit slot.
	 */
	private final String preCommitBranch;

	/** Constructor. */
	public TargetSlot(String serverId, String projectId, String preCommitBranch) {
		// All three parts are required because they form the slot's identity, which equals and
		// hashCode use. That lets slots serve as map keys, for example in the results store.
		this.serverId = Objects.requireNonNull(serverId);
		this.projectId = Objects.requireNonNull(projectId);
		this.preCommitBranch = Objects.requireNonNull(preCommitBranch);
	}

	/** Returns the server id. */
	public String getServerId() {
		return serverId;
	}

	/** Returns the project id. */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * Returns the branch name related to the pre-commit uploads.
	 */
	public String getPreCommitBranch() {
		return preCommitBranch;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		TargetSlot that = (TargetSlot) other;
		// Slots are equal only when server, project and branch all match, so the same branch on
		// another project is a separate slot.
		return Objects.equals(serverId, that.serverId) &&
				Objects.equals(projectId, that.projectId) &&
				Objects.equals(preCommitBranch, that.preCommitBranch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverId, projectId, preCommitBranch);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
