package org.solmerio.engine.persistence.store.branched;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Commit info of the {@link PlainCommitLayeringDataLayout}, stored with Java serialization. The entries of a commit are
 * stored under its full commit name, and the delta predecessors are given by their commit names (newest first). It
 * also describes the commits of other layouts to users of raw branched stores (see {@link #of(IBranchCommitInfo)}).
 */
@IndexValueClass(containedInBackup = true)
public class BranchCommitInfo implements IBranchCommitInfo, Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** See {@link #getCommitName()}. */
	private final byte[] commitName;

	/** See {@link #getParentCommitName()}. */
	private final byte @Nullable [] parentCommitName;

	/**
	 * See {@link #getCommitNameForDataKeys()}; {@code null} if it is the {@link #commitName} (as in the
	 * {@link PlainCommitLayeringDataLayout}).
	 */
	private final byte @Nullable [] commitNameForDataKeys;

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
		this(commitName, null, parentCommitName, deltaPredecessorCommitNames, depth, status);
	}

	/**
	 * Constructor for a commit whose entries are stored under another name than its commit name (see
	 * {@link #getCommitNameForDataKeys()}).
	 */
	private BranchCommitInfo(byte[] commitName, byte @Nullable [] commitNameForDataKeys,
			byte @Nullable [] parentCommitName, byte[] @Nullable [] deltaPredecessorCommitNames, int depth,
			ECommitStatus status) {
		this.commitName = commitName;
		this.commitNameForDataKeys = commitNameForDataKeys;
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
		if (commitNameForDataKeys != null) {
			return commitNameForDataKeys;
		}
		return commitName;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] @Nullable [] getAllDeltaPredecessorCommitNamesForDataKeys() {
		return deltaPredecessorCommitNames;
	}

	/**
	 * Returns the names of the delta predecessors under which their entries are stored, newest first (as in
	 * {@link #getAllDeltaPredecessorCommitNamesForDataKeys()}); in the {@link PlainCommitLayeringDataLayout} these are
	 * their commit names. {@code null} for an initial commit.
	 */
	public byte[] @Nullable [] getAllDeltaPredecessorCommitNames() {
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
		return new BranchCommitInfo(commitName, commitNameForDataKeys, parentCommitName, deltaPredecessorCommitNames,
				depth, newStatus);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] serializeToBytes() throws StorageException {
		return StorageUtils.serialize(this);
	}

	/**
	 * Returns the given commit info as a {@link BranchCommitInfo} with the same names, depth and status (the given one
	 * itself if it is one), e.g. for the commit infos of the {@link CompactCommitLayeringDataLayout}.
	 */
	public static BranchCommitInfo of(IBranchCommitInfo commitInfo) {
		if (commitInfo instanceof BranchCommitInfo branchCommitInfo) {
			return branchCommitInfo;
		}
		return new BranchCommitInfo(commitInfo.getCommitName(), commitInfo.getCommitNameForDataKeys(),
				commitInfo.getParentCommitName(), commitInfo.getAllDeltaPredecessorCommitNamesForDataKeys(),
				commitInfo.getDepth(), commitInfo.getStatus());
	}
}
