/*
 * Identifies a commit within one branch by pairing a revision string with a branch name. Two
 * instances are equal only when both parts match, so the same revision reached on two branches
 * counts as two distinct keys.
 */
package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

public class CommitTreeRevision implements Serializable {

	/** serial UID */
	private static final long serialVersionUID = 1L;

	private final String revision;
	private final String branchName;

	public CommitTreeRevision(String revision, String branchName) {
		this.revision = revision;
		this.branchName = branchName;
	}

	public String getRevision() {
		return revision;
	}

	public String getBranchName() {
		return branchName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitTreeRevision)) {
			return false;
		}
		CommitTreeRevision other = (CommitTreeRevision) obj;
		return Objects.equals(revision, other.revision) && Objects.equals(branchName, other.branchName);
	}

	@Override
	public String toString() {
		return revision + '@' + branchName;
	}

	/**
	 * Builds the storage key as branch name, a colon, then revision, which is the reverse of the
	 * revision@branch order used by toString.
	 */
	public byte[] toStorageKey() {
		return StringUtils.stringToBytes(branchName + ':' + revision);
	}

}
