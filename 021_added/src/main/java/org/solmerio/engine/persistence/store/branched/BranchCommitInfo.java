package org.solmerio.engine.persistence.store.branched;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Commit info of the {@link PlainCommitLayeringDataLayout}, stored with Java serialization. The entries of a commit are
 * stored under its full commit name, and the delta predecessors are given by their commit names (newest first).
 */
@IndexValueClass(containedInBackup = true)
public class BranchCommitInfo implements IBranchCommitInfo, Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** See {@link #getCommitName()}. */
	private final byte[] commitName;

	/** See {@link #getParentCommitName()}. */
	private final byte @Nullable [] parentCommitName;

	/** See {@link #getAllDeltaPredecessorCommitNamesForDataKeys()}. */
	private final byte[] @Nullable [] deltaPredecessorCommitNames;

	/** See {@link #getDepth()}. */
	private final int depth;

	/** See {@link #getStatus()}. */
	private final ECommitStatus status;

	/**
	 * Constructor.
	 *
	 * @param deltaPredecessorCommitNames
	 *            the names of the commits whose entries are visible through this commit, newest first; {@code null}
	 *            or empty for an initial commit.
	 */
	public BranchCommitInfo(byte[] commitName, byte @Nullable [] parentCommitName,
			byte[] @Nullable [] deltaPredecessorCommitNames, int depth, ECommitStatus status) {
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
		this.deltaPredecessorCommitNames = deltaPredecessorCommitNames;
		this.depth = depth;
		this.status = status;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getCommitName() {
		return commitName;
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] getParentCommitName() {
		return parentCommitName;
	}

	/** {@inheritDoc} */
	@Override
	public ECommitStatus getStatus() {
		return status;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getCommitNameForDataKeys() {
		return commitName;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] @Nullable [] getAllDeltaPredecessorCommitNamesForDataKeys() {
		return deltaPredecessorCommitNames;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This is the newest of the delta predecessors.
	 */
	@Override
	public byte @Nullable [] getDeltaPredecessorCommitName() {
		if (deltaPredecessorCommitNames == null || deltaPredecessorCommitNames.length == 0) {
			return null;
		}
		return deltaPredecessorCommitNames[0];
	}

	/** {@inheritDoc} */
	@Override
	public int getDepth() {
		return depth;
	}

	/** {@inheritDoc} */
	@Override
	public IBranchCommitInfo cloneWithNewStatus(ECommitStatus newStatus) {
		return new BranchCommitInfo(commitName, parentCommitName, deltaPredecessorCommitNames, depth, newStatus);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] serializeToBytes() throws StorageException {
		return StorageUtils.serialize(this);
	}
}
