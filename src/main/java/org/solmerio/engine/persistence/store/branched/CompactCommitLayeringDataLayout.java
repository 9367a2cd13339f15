/*
 * Maps branching-layer concepts onto keys of one flat store: the one-byte prefixes 0xF0 to 0xF3
 * mark commit infos, branch heads, deduplicated data entries and the abbreviation counter, while
 * commit entries are keyed by a four-byte abbreviated commit name followed by the underlying key.
 * Commit infos are decoded from the byte format written by
 * CompactFormatBranchCommitInfo.serializeToBytes, so the read order here must match that writer
 * field for field. New commit infos get a fresh abbreviation from a counter stored in the same
 * store.
 */
package org.solmerio.engine.persistence.store.branched;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Layout for {@link CommitLayeringBranchingLayer} which uses four-byte
 * abbreviated commit names as prefixes of commit entry keys.
 */
public class CompactCommitLayeringDataLayout implements ICommitLayeringDataLayout {

	/** Key prefix for commit info entries. */
	private static final byte[] COMMIT_INFO_KEY_PREFIX = new byte[] { (byte) 0xF0 };

	/** Key prefix for branch head commit pointers. */
	private static final byte[] BRANCH_HEAD_KEY_PREFIX = new byte[] { (byte) 0xF1 };

	/**
	 * Key prefix for {@link ICommitLayeringDataLayout#createDataKey(byte[])}.
	 */
	private static final byte[] DATA_KEY_PREFIX = new byte[] { (byte) 0xF2 };

	/** Key of the value holding the last used commit name abbreviation. */
	private static final byte[] ABBREVIATION_COUNTER_KEY = new byte[] { (byte) 0xF3 };

	/** {@inheritDoc} */
	@Override
	public byte[] createCommitEntryKey(byte[] commitBinaryName, byte @Nullable [] key) {
		// A null key yields the bare commit name, which deleteCommit uses as the prefix covering
		// all entries of that commit.
		if (key == null) {
			return commitBinaryName;
		}
		return ByteArrayUtils.concat(commitBinaryName, key);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] extractUnderlyingKeyFromCommitEntryKey(byte[] commitEntryKey) {
		// The offset of four matches determineKeyOffset and the four-byte abbreviations; for a
		// six-byte commit entry key the last two bytes are returned.
		if (commitEntryKey.length < 4) {
			throw new AssertionError("Passed a non-commit entry key to this method! Key too short. Offending key: " + StringUtils.encodeAsHex(commitEntryKey));
		}
		return Arrays.copyOfRange(commitEntryKey, 4, commitEntryKey.length);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] createDataKey(byte[] referenceHash) {
		return ByteArrayUtils.concat(DATA_KEY_PREFIX, referenceHash);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] extractReferenceHash(byte[] dataKey) {
		// Strips only the one-byte data prefix, so this inverts createDataKey and gives back the
		// reference hash.
		return Arrays.copyOfRange(dataKey, DATA_KEY_PREFIX.length, dataKey.length);
	}

	/** {@inheritDoc} */
	@Override
	public int determineKeyOffset(byte[] commitName) {
		return 4;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] createCommitInfoKey(byte[] commitName) {
		return ByteArrayUtils.concat(COMMIT_INFO_KEY_PREFIX, commitName);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] extractCommitNameFromCommitInfoKey(byte[] commitKey) {
		return Arrays.copyOfRange(commitKey, COMMIT_INFO_KEY_PREFIX.length, commitKey.length);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] createBranchHeadKey(String branchName) {
		return ByteArrayUtils.concat(BRANCH_HEAD_KEY_PREFIX, StringUtils.stringToBytes(branchName));
	}

	/** {@inheritDoc} */
	@Override
	public String extractBranchNameFromHeadKey(byte[] headKey) {
		return StringUtils.bytesToString(Arrays.copyOfRange(headKey, BRANCH_HEAD_KEY_PREFIX.length, headKey.length));
	}

	/** {@inheritDoc} */
	@Override
	public IBranchCommitInfo deserializeCommitInfo(byte[] bytes) throws StorageException {
		// A missing commit info entry decodes to null, which getValues turns into an empty lookup
		// key.
		if (bytes == null) {
			return null;
		}

		try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes)) {
			byte[] commitName = readNullable(bis);
			byte[] commitNameForKeys = readAbbreviated(bis);
			byte[] parentCommitName = readNullable(bis);
			byte[] deltaPredecessorCommitName = readNullable(bis);

			byte[][] allDeltaPredecessorCommitNamesForDataKeys = null;

			// The predecessor count is a four-byte int; zero leaves the array null, so a null
			// array and an empty one both read back as null.
			int count = ByteArrayUtils.byteArrayToInt(readAbbreviated(bis));
			if (count > 0) {
				allDeltaPredecessorCommitNamesForDataKeys = new byte[count][];
				for (int i = 0; i < count; i++) {
					allDeltaPredecessorCommitNamesForDataKeys[i] = readAbbreviated(bis);
				}
			}

			int depth = ByteArrayUtils.byteArrayToInt(readAbbreviated(bis));
			// Status is stored as a single ordinal byte, so reordering ECommitStatus changes the
			// meaning of infos already persisted.
			ECommitStatus status = ECommitStatus.values()[bis.read()];

			return new CompactFormatBranchCommitInfo(commitName, commitNameForKeys, parentCommitName, deltaPredecessorCommitName, allDeltaPredecessorCommitNamesForDataKeys, depth, status);

		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Reads a four byte block from the passed input stream. */
	private static byte[] readAbbreviated(ByteArrayInputStream bis) throws IOException {
		byte[] data = new byte[4];
		FileSystemUtils.safeRead(bis, data);
		return data;
	}

	/**
	 * Reads a length-prefixed byte array as written by {@link org.solmerio.engine.persistence.store.branched.CompactFormatBranchCommitInfo#writeNullable(byte[],
	 * java.io.ByteArrayOutputStream)}. Returns {@code null} for a length of zero.
	 */
	private static byte[] readNullable(ByteArrayInputStream bis) throws IOException {
		int count = ByteArrayUtils.byteArrayToInt(readAbbreviated(bis));
		// Zero length means null, matching writeNullable; an empty non-null array therefore also
		// reads back as null.
		if (count == 0) {
			return null;
		}

		byte[] data = new byte[count];
		FileSystemUtils.safeRead(bis, data);
		return data;
	}

	/** {@inheritDoc} */
	@Override
	public IBranchCommitInfo createInitialBranchCommitInfo(byte[] commitName, IStore underlyingStore) throws StorageException {
		// An initial commit has no parent, no delta predecessor and no predecessor names, starts
		// at depth 1 and is writeable.
		return new CompactFormatBranchCommitInfo(commitName,
				generateCommitName(underlyingStore),
				null,
				null,
				null,
				1,
				ECommitStatus.WRITEABLE);
	}

	/** {@inheritDoc} */
	@Override
	public IBranchCommitInfo createParentedBranchCommitInfo(byte[] commitName, IBranchCommitInfo parentCommit, byte[] deltaPredecessorCommitName,
			List<byte[]> deltaHierarchyCommitNamesForKeys, IStore underlyingStore) throws StorageException {
		byte[][] deltaHierarchyCommitNames = CollectionUtils.toArray(deltaHierarchyCommitNamesForKeys, byte[].class);
		// Depth is one more than the parent's, e.g. a child of a depth-3 commit gets depth 4.
		return new CompactFormatBranchCommitInfo(commitName,
				generateCommitName(underlyingStore),
				parentCommit.getCommitName(),
				deltaPredecessorCommitName,
				deltaHierarchyCommitNames,
				parentCommit.getDepth() + 1,
				ECommitStatus.WRITEABLE);
	}

	/**
	 * Generates a new commit name abbreviation by incrementing the counter in the underlying {@link IStore}.
	 */
	private static byte[] generateCommitName(IStore underlyingStore) throws StorageException {
		/** Ensure that no two threads can concurrently get the same value. */
		Lock lock = underlyingStore.obtainLock("commit-abbreviator");
		lock.lock();

		try {
			byte[] value = underlyingStore.get(ABBREVIATION_COUNTER_KEY);
			int counter;
			// With no stored counter the first abbreviation is 1; otherwise the stored value plus
			// one, e.g. 5 becomes 6.
			if (value == null) {
				counter = 1;
			} else {
				counter = ByteArrayUtils.byteArrayToInt(value) + 1;

				// Incrementing Integer.MAX_VALUE wraps to a negative value, which is rejected
				// instead of reusing an abbreviation.
				if (counter < 0) {
					throw new AssertionError("We had an integer overflow while generating a new commit name! This should not happen during normal operation.");
				}
			}

			byte[] newValue = ByteArrayUtils.intToByteArray(counter);
			// The counter is written back before the lock is released, so the next caller reads
			// the new value; the same bytes become the commit name for data keys.
			underlyingStore.put(ABBREVIATION_COUNTER_KEY, newValue);
			return newValue;
		} finally {
			lock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanAllCommitEntries(IStore store, IKeyValueCallback callback, boolean includeValues) throws StorageException {
		// Scanning from the start of the key space up to the commit info prefix covers keys
		// ordered before 0xF0, leaving out the info, head, data and counter keys, whose prefixes
		// are 0xF0 and above.
		if (includeValues) {
			store.scan(new byte[0], COMMIT_INFO_KEY_PREFIX, callback);
		} else {
			// The keys-only scan passes null as its start instead of an empty array, with the same
			// end bound.
			store.scanKeys(null, COMMIT_INFO_KEY_PREFIX, callback);
		}
	}
}
