package org.solmerio.engine.persistence.store.branched;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A data layout for the {@link CommitLayeringBranchingLayer}.
 *
 * This specifies how the data is organized within a InputByteValueStore or a
 * composite of multiple InputByteValueStores. Implementations of this interface
 * specify concrete layouts.
 *
 */
public interface ICommitLayeringDataLayout {

	/**
	 * Creates a key for storing data for a commit.
	 *
	 * The key may be null if layout requires it (e.g. PlainLayout).
	 */
	public byte[] createCommitEntryKey(byte[] commitBinaryName, byte @Nullable [] key);

	/**
	 * Extract the key for a commit from the database key used to store it.
	 */
	public byte[] extractUnderlyingKeyFromCommitEntryKey(byte[] commitEntryKey);

	/**
	 * Creates a data key from the hash of the key and the branch.
	 */
	public byte[] createDataKey(byte[] referenceHash);

	/** Extract the hash of the actual key from the data key. */
	public byte[] extractReferenceHash(byte[] dataKey);

	/**
	 * Sometimes, a commit entry key is an actual prefix-key of the underlying data
	 * key. Then, this is the offset of the data key within the actual data key. If
	 * this kind of key is not used, return a value of &lt;0 (e.g. -1).
	 */
	public int determineKeyOffset(byte[] commitName);

	/**
	 * Creates a key for meta-information belonging to the given commit.
	 */
	public byte[] createCommitInfoKey(byte[] newCommit);

	/**
	 * Extract a commit name from the given commit info key.
	 *
	 * @see #createCommitInfoKey(byte[])
	 */
	public byte[] extractCommitNameFromCommitInfoKey(byte[] commitKey);

	/**
	 * Creates a key for the meta-information for the head commit of the given
	 * branch.
	 */
	public byte[] createBranchHeadKey(String branchName);

	/**
	 * Extract a branch name from the given head info key.
	 *
	 * @see #createBranchHeadKey(String)
	 */
	public String extractBranchNameFromHeadKey(byte[] headKey);

	/** Deserializes a {@link IBranchCommitInfo}. */
	@Nullable
	public IBranchCommitInfo deserializeCommitInfo(byte[] serializedValue) throws StorageException;

	/** Creates an object representing an initial commit on the underlying store. */
	public IBranchCommitInfo createInitialBranchCommitInfo(byte[] newCommit, IStore underlyingStore)
			throws StorageException;

	/**
	 * Create an object representing a commit that is based on the head of a branch
	 * with the given name.
	 */
	public IBranchCommitInfo createParentedBranchCommitInfo(byte[] newCommit,
			IBranchCommitInfo parentCommitInfo, byte[] deltaPredecessorCommit,
			List<byte[]> deltaHierarchyCommitsUsedForKeyExistance, IStore underlyingStore) throws StorageException;

	/**
	 * Scans all key-value pairs in the layer, except the commit and branch info.
	 */
	void scanAllCommitEntries(IStore underlyingStore, IKeyValueCallback keyValueConsumer, boolean scanValues)
			throws StorageException;

}
