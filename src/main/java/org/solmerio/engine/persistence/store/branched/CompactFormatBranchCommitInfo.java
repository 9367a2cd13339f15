package org.solmerio.engine.persistence.store.branched;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * A serializable branch commit info appropriate for the format of the
 * {@link CommitLayeringBranchingLayer}.
 */
/* package */class CompactFormatBranchCommitInfo implements IBranchCommitInfo {

	/** See {@link IBranchCommitInfo#getCommitName()}. */
	private final byte[] commitName;

	/** See {@link IBranchCommitInfo#getCommitNameForDataKeys()}. */
	private final byte[] commitNameForKeys;

	/** See {@link IBranchCommitInfo#getParentCommitName()}. */
	private final byte[] parentCommitName;

	/** The depth of this commit info, see {@link IBranchCommitInfo#getDepth()}. */
	private final int depth;

	/** See {@link IBranchCommitInfo#getDeltaPredecessorCommitName()}. */
	private final byte[] deltaPredecessorCommitName;

	/** See {@link IBranchCommitInfo#getAllDeltaPredecessorCommitNamesForDataKeys()}. */
	private final byte[][] allDeltaPredecessorCommitNamesForDataKeys;

	/** See {@link IBranchCommitInfo#getStatus()}. */
	private final ECommitStatus status;

	/**
	 * Creates a fresh commit info that is compatible with the commit info format
	 * used by the {@link CommitLayeringBranchingLayer}.
	 */
	public CompactFormatBranchCommitInfo(byte[] commitName, byte[] commitNameForKeys, byte[] parentCommitName, byte[] deltaPredecessorCommitName,
			byte[][] allDeltaPredecessorCommitNamesForDataKeys, int depth, ECommitStatus status) {
		this.commitName = commitName;
		this.commitNameForKeys = commitNameForKeys;
		this.parentCommitName = parentCommitName;
		this.deltaPredecessorCommitName = deltaPredecessorCommitName;
		this.allDeltaPredecessorCommitNamesForDataKeys = allDeltaPredecessorCommitNamesForDataKeys;
		this.depth = depth;
		this.status = status;
	}

	/**
	 * Creates a clone of the other commit information with given new status. All
	 * other properties are copied.
	 */
	private CompactFormatBranchCommitInfo(CompactFormatBranchCommitInfo other, ECommitStatus newStatus) {
		// The arrays are shared with the other instance, not copied.
		commitName = other.commitName;
		commitNameForKeys = other.commitNameForKeys;
		parentCommitName = other.parentCommitName;
		deltaPredecessorCommitName = other.deltaPredecessorCommitName;
		allDeltaPredecessorCommitNamesForDataKeys = other.allDeltaPredecessorCommitNamesForDataKeys;
		depth = other.depth;
		status = newStatus;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getCommitName() {
		return commitName;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getParentCommitName() {
		return parentCommitName;
	}

	/** {@inheritDoc} */
	@Override
	public ECommitStatus getStatus() {
		return status;
	}

	/** {@inheritDoc} */
	@Override
	public int getDepth() {
		return depth;
	}

	/** {@inheritDoc} */
	@Override
	public IBranchCommitInfo cloneWithNewStatus(ECommitStatus newStatus) {
		return new CompactFormatBranchCommitInfo(this, newStatus);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getCommitNameForDataKeys() {
		return commitNameForKeys;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getDeltaPredecessorCommitName() {
		return deltaPredecessorCommitName;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] @Nullable [] getAllDeltaPredecessorCommitNamesForDataKeys() {
		return allDeltaPredecessorCommitNamesForDataKeys;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] serializeToBytes() throws StorageException {
		// Field order here is the storage format read by
		// CompactCommitLayeringDataLayout.deserializeCommitInfo; both must change together.
		try (ByteArrayOutputStream bao = new ByteArrayOutputStream()) {
			writeNullable(commitName, bao);
			writeAbbreviated(commitNameForKeys, bao);
			writeNullable(parentCommitName, bao);
			writeNullable(deltaPredecessorCommitName, bao);

			if (allDeltaPredecessorCommitNamesForDataKeys == null) {
				// Length zero stands for null, which is how the reader tells an absent list.
				bao.write(ByteArrayUtils.intToByteArray(0));
			} else {
				bao.write(ByteArrayUtils.intToByteArray(allDeltaPredecessorCommitNamesForDataKeys.length));
				for (byte[] name : allDeltaPredecessorCommitNamesForDataKeys) {
					writeAbbreviated(name, bao);
				}
			}

			bao.write(ByteArrayUtils.intToByteArray(depth));
			// Writes only the low byte of the ordinal, so at most 256 statuses fit.
			bao.write(status.ordinal());
			return bao.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Writes an abbreviated commit name, which must be exactly four bytes long.
	 */
	private static void writeAbbreviated(byte[] name, ByteArrayOutputStream bao) throws IOException {
		// Fixed width lets the reader consume names without a length prefix.
		CCSMAssert.isTrue(name.length == 4, "Expecting short keys to encode integers!");
		bao.write(name);
	}

	/**
	 * Writes the byte array to serialize, preceded by its length. A {@code null}
	 * array is written as length zero.
	 */
	private static void writeNullable(byte[] nullable, ByteArrayOutputStream bao) throws IOException {
		if (nullable == null) {
			// Null and an empty array are written identically, both as length zero, and both read
			// back as null.
			bao.write(ByteArrayUtils.intToByteArray(0));
		} else {
			bao.write(ByteArrayUtils.intToByteArray(nullable.length));
			bao.write(nullable);
		}
	}
}
