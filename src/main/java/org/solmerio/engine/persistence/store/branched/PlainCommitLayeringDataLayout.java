package org.solmerio.engine.persistence.store.branched;

import java.util.Arrays;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Plain layout for the {@link CommitLayeringBranchingLayer}.
 *
 * Its layout is as follows:<br>
 * <ul>
 * <li>A commit entry key is structured as follows: [commitBinaryName]["#-#"]
 * [key].
 * <li>A data key is then: ["#-#DATA#-#"] [referenceHash]
 * <li>A commit key simply is: ["#-#COMMIT#-#"] [commitName]
 * <li>Finally, a head key looks like: ["#-#HEAD#-#"] [branchName]
 * </ul>
 */
public class PlainCommitLayeringDataLayout implements ICommitLayeringDataLayout {

	/** Key separator. */
	private final static byte[] COMMIT_KEY_SEPARATOR = StringUtils.stringToBytes("#-#");

	/** Prefix for all commit keys. */
	private final static byte[] COMMIT_KEY_PREFIX = StringUtils.stringToBytes("#-#COMMIT#-#");

	/** Prefix for all data keys. */
	private final static byte[] DATA_KEY_PREFIX = StringUtils.stringToBytes("#-#DATA#-#");

	/** Lexicographical successor of the prefix of all data keys. */
	private final static byte[] DATA_KEY_PREFIX_SUCCESSOR;

	/** Prefix for all head commit keys. */
	private final static byte[] HEAD_COMMIT_KEY_PREFIX = StringUtils.stringToBytes("#-#HEAD#-#");

	/**
	 * Initialize DATA_KEY_PREFIX_SUCCESSOR (should not be updated after this)
	 */
	static {
		// The successor is this prefix with its last byte raised by one, so it is the smallest key
		// above every key that starts with the data prefix. Keys in the range [prefix, successor)
		// are exactly the data keys.
		DATA_KEY_PREFIX_SUCCESSOR = Arrays.copyOf(DATA_KEY_PREFIX, DATA_KEY_PREFIX.length);
		// The last prefix byte is the character '#', well below 0x7F, so the increment cannot
		// overflow into a sign change or carry into earlier bytes.
		DATA_KEY_PREFIX_SUCCESSOR[DATA_KEY_PREFIX_SUCCESSOR.length - 1]++;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] createDataKey(byte[] referenceHash) {
		// A data key holds no commit name, so data is addressed by hash alone. Identical hashes
		// from different commits map to one entry.
		return ByteArrayUtils.concat(DATA_KEY_PREFIX, referenceHash);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] extractReferenceHash(byte[] dataKey) {
		// The result is everything after the fixed data prefix. For a key that is exactly the
		// prefix, the result is an empty array.
		return Arrays.copyOfRange(dataKey, DATA_KEY_PREFIX.length, dataKey.length);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] createCommitEntryKey(byte[] commitBinaryName, byte @Nullable [] key) {
		if (key == null) {
			// With no key given, the result ends in the separator and serves as the prefix shared
			// by all entries of the commit.
			return ByteArrayUtils.concat(commitBinaryName, COMMIT_KEY_SEPARATOR);
		}
		return ByteArrayUtils.concat(commitBinaryName, COMMIT_KEY_SEPARATOR, key);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] extractUnderlyingKeyFromCommitEntryKey(byte[] commitEntryKey) {
		// The search returns the first separator, so the commit binary name must not contain the
		// separator bytes itself. Separator bytes inside the underlying key are kept, since only
		// the first match is cut.
		int index = ByteArrayUtils.indexOf(COMMIT_KEY_SEPARATOR, commitEntryKey, 0);
		if (index < 0) {
			throw new AssertionError(
					"Passed a non-commit entry key to this method! Commit key separator not found. Offending key: "
							+ StringUtils.encodeAsHex(commitEntryKey));
		}
		// Example: a 4-byte commit name plus the 3-byte separator gives index 4, so the underlying
		// key starts at offset 7. This matches determineKeyOffset.
		return Arrays.copyOfRange(commitEntryKey, index + COMMIT_KEY_SEPARATOR.length, commitEntryKey.length);
	}

	/** {@inheritDoc} */
	@Override
	public int determineKeyOffset(byte[] commitName) {
		// This offset is non-negative, so callers can read the underlying key straight out of a
		// commit entry key at this position without searching.
		return commitName.length + COMMIT_KEY_SEPARATOR.length;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] createCommitInfoKey(byte[] commitName) {
		return ByteArrayUtils.concat(COMMIT_KEY_PREFIX, commitName);
	}

	@Override
	public byte[] extractCommitNameFromCommitInfoKey(byte[] commitKey) {
		return Arrays.copyOfRange(commitKey, COMMIT_KEY_PREFIX.length, commitKey.length);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] createBranchHeadKey(String branchName) {
		return ByteArrayUtils.concat(HEAD_COMMIT_KEY_PREFIX, StringUtils.stringToBytes(branchName));
	}

	/** {@inheritDoc} */
	@Override
	public String extractBranchNameFromHeadKey(byte[] headKey) {
		return StringUtils.bytesToString(Arrays.copyOfRange(headKey, HEAD_COMMIT_KEY_PREFIX.length, headKey.length));
	}

	/** {@inheritDoc} */
	@Override
	public IBranchCommitInfo deserializeCommitInfo(byte[] serializedValue) throws StorageException {
		return (IBranchCommitInfo) StorageUtils.deserialize(serializedValue);
	}

	/** Creates an object representing an initial commit on the underlying store. */
	@Override
	public IBranchCommitInfo createInitialBranchCommitInfo(byte[] newCommit, IStore underlyingStore) {
		// An initial commit has no parent and no delta hierarchy, and its depth is 1.
		return new BranchCommitInfo(newCommit, null, null, 1, ECommitStatus.WRITEABLE);
	}

	/** Create an object representing a commit that is based on the head of a branch. */
	@Override
	public IBranchCommitInfo createParentedBranchCommitInfo(byte[] newCommit,
			IBranchCommitInfo parentCommitInfo,
			byte[] deltaPredecessorCommit,
			List<byte[]> deltaHierarchyCommitsUsedForKeyExistance,
			IStore underlyingStore) {

		byte[][] deltaHierarchyCommitsArray = CollectionUtils.toArray(deltaHierarchyCommitsUsedForKeyExistance,
				byte[].class);

		// Each commit is one deeper than its parent. The delta predecessor argument is not stored
		// in this layout.
		return new BranchCommitInfo(newCommit, parentCommitInfo.getCommitName(), deltaHierarchyCommitsArray,
				parentCommitInfo.getDepth() + 1, ECommitStatus.WRITEABLE);
	}

	/** {@inheritDoc} */
	@Override
	public void scanAllCommitEntries(IStore underlyingStore, IKeyValueCallback keyValueConsumer, boolean scanValues)
			throws StorageException {
		// filter the callback calls to omit any keys that we do not want to return
		IKeyValueCallback filteringCallback = (key, value) -> {
			// Omit any COMMIT and HEAD information.
			if (!ByteArrayUtils.isPrefix(COMMIT_KEY_PREFIX, key)
					&& !ByteArrayUtils.isPrefix(HEAD_COMMIT_KEY_PREFIX, key)) {
				keyValueConsumer.callback(key, value);
			}
		};

		// scan the two separate parts around the DATA keys (requiring two scans...)
		if (scanValues) {
			// This scan and the next one cover everything outside [prefix, successor), so the data
			// entries are skipped. Commit and head keys are still dropped by the filtering
			// callback.
			underlyingStore.scan(new byte[0], DATA_KEY_PREFIX, filteringCallback);
			underlyingStore.scan(DATA_KEY_PREFIX_SUCCESSOR, null, filteringCallback);
		} else {
			// The key-only scan uses null as its lower bound where the value scan uses an empty
			// array. Both start at the beginning of the key space.
			underlyingStore.scanKeys(null, DATA_KEY_PREFIX, filteringCallback);
			underlyingStore.scanKeys(DATA_KEY_PREFIX_SUCCESSOR, null, filteringCallback);
		}
	}

}
