package org.solmerio.engine.persistence.store.branched;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A container for branch commit information which is used internally by the
 * {@link BranchCommitInfoBasedBranchingLayerBase} for each commit.
 */
public interface IBranchCommitInfo {

	/** Returns the underlying commit name. */
	byte[] getCommitName();

	/** Returns the name of the parent commit. Returns <code>null</code> for the initial commit. */
	byte[] getParentCommitName();

	/**
	 * Returns the branch name and timestamp for this branch commit info.
	 */
	default Pair<String, Long> getBranchNameAndTimestamp() {
		// The commit name must be in the format parseCommitName accepts, or every default accessor
		// below fails the same way.
		return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(getCommitName());
	}

	/** Returns the branch name and timestamp as a string. */
	default String getDisplayBranchNameAndTimestamp() {
		Pair<String, Long> branchAndTimeStamp = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(getCommitName());
		// Example: branch "main" at timestamp 42 gives "main:42".
		return branchAndTimeStamp.getFirst() + ":" + branchAndTimeStamp.getSecond();
	}

	/**
	 * Returns the branch name.
	 */
	default String getBranchName() {
		return getBranchNameAndTimestamp().getFirst();
	}

	/**
	 * Returns the timestamp.
	 */
	default long getTimestamp() {
		return getBranchNameAndTimestamp().getSecond();
	}

	/**
	 * Returns the timestamp and branch name of the parent commit, or
	 * <code>null</code> if there is no parent commit.
	 */
	default Pair<String, Long> getParentCommitBranchAndTimestamp() {
		byte[] parentCommitName = getParentCommitName();
		if (parentCommitName == null) {
			// The initial commit has no parent, so the null is handed on instead of being parsed.
			return null;
		}

		return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(parentCommitName);
	}

	/**
	 * Retrieves the {@link ECommitStatus} of this commit. See the documentation for
	 * the meaning of the individual values.
	 */
	ECommitStatus getStatus();

	/**
	 * Returns the commit name that is to be used in data keys.
	 */
	byte[] getCommitNameForDataKeys();

	/**
	 * Returns the data key commit names of the delta predecessor commits, or
	 * {@code null} if there are none.
	 */
	byte[] @Nullable [] getAllDeltaPredecessorCommitNamesForDataKeys();

	/**
	 * Returns the commit name of the delta predecessor of this commit. May be
	 * {@code null}.
	 */
	byte[] getDeltaPredecessorCommitName();

	/**
	 * Returns the depth of this commit, i.e. its position when following
	 * {@link #getParentCommitName()} back to the root. The initial commit has
	 * depth 1.
	 */
	int getDepth();

	/**
	 * Creates a clone of this commit info and changes the commit status to the
	 * specified one.
	 */
	IBranchCommitInfo cloneWithNewStatus(ECommitStatus newStatus);

	/**
	 * Serializes the complete branch commit info to a byte array.
	 *
	 * @throws StorageException
	 *             if serialization fails.
	 */
	byte[] serializeToBytes() throws StorageException;

}
