package org.solmerio.engine.persistence.store.branched;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A delegating {@link IStore} implementation that, in contrast to its super
 * class, inserts content into the given commit.
 */
public class BranchCommitInsertingStore extends BranchCommitReadingStore {

	/**
	 * Commit name prefixed to every key this store writes, so that writes only land in this
	 * commit's layer.
	 */
	private final byte[] commitNameForDataKeys;

	/** Constructor. */
	public BranchCommitInsertingStore(IStore delegate, ICommitLayeringDataLayout dataLayout,
			byte[] commitName) throws StorageException {
		super(delegate, dataLayout, commitName);
		this.commitNameForDataKeys = getCommitInfo().getCommitNameForDataKeys();
	}

	/**
	 * Constructor for writing into the commit with the given name of the given raw branched store (whose layout is
	 * determined from its content, see {@link BranchedStoreUtils#determineDataLayout(IStore)}). If the commit does not
	 * exist, it is created on top of the given parent commit ({@code null} for an initial commit) and becomes the head
	 * of its branch.
	 */
	public BranchCommitInsertingStore(IStore delegate, byte[] commitName, byte @Nullable [] parentCommitName)
			throws StorageException {
		this(delegate, BranchedStoreUtils.determineDataLayout(delegate), commitName, parentCommitName);
	}

	/** Constructor creating the commit in the given layout if it does not exist. */
	private BranchCommitInsertingStore(IStore delegate, ICommitLayeringDataLayout dataLayout, byte[] commitName,
			byte @Nullable [] parentCommitName) throws StorageException {
		this(delegate, dataLayout, createCommitIfMissing(delegate, dataLayout, commitName, parentCommitName));
	}

	/** Creates the commit if it does not exist (see {@link #BranchCommitInsertingStore(IStore, byte[], byte[])}). */
	private static byte[] createCommitIfMissing(IStore delegate, ICommitLayeringDataLayout dataLayout,
			byte[] commitName, byte @Nullable [] parentCommitName) throws StorageException {
		new CommitLayeringBranchingLayer(delegate, dataLayout).createCommitIfMissing(commitName, parentCommitName);
		return commitName;
	}

	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		// Actual values and tomb stones are written under the commit entry key directly. Any other
		// value is stored once as a shared data entry and referenced from the commit entry.
		if (BranchCommitReadingStore.isActualValueOrTombStone(value)) {
			store.put(commitEntryKey(key), value);
		} else {
			// Deduplication yields two entries (data entry and commit entry), which go to the
			// delegate in one batched put.
			PairList<byte[], byte[]> keysValues = new PairList<>();
			insertWithDeduplication(key, value, keysValues);
			store.put(keysValues);
		}
	}

	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		// Each input pair becomes one or two output pairs, so the output list may be up to twice
		// the input size.
		PairList<byte[], byte[]> adjustedKeysValues = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] key = keysValues.getFirst(i);
			byte[] value = keysValues.getSecond(i);
			if (BranchCommitReadingStore.isActualValueOrTombStone(value)) {
				adjustedKeysValues.add(commitEntryKey(key), value);
			} else {
				insertWithDeduplication(key, value, adjustedKeysValues);
			}
		}
		store.put(adjustedKeysValues);
	}

	/**
	 * Inserts a piece of data into the {@link PairList} with deduplication,
	 * i.e., if data with the same hash exists already, it will refer to the
	 * existing data rather than a new one.
	 */
	private void insertWithDeduplication(byte[] key, byte[] value,
			PairList<byte[], byte[]> keysValues) {
		// Equal values yield the same reference key, so rewriting the data entry leaves it
		// unchanged and both commit entries share it.
		byte[] referenceKey = CommitLayeringBranchingLayer.createReferenceKey(value);
		keysValues.add(dataLayout.createDataKey(referenceKey), value);
		// The commit entry holds only the reference key; readers resolve it through the data key.
		keysValues.add(commitEntryKey(key), referenceKey);
	}

	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		// Removal writes a tomb stone in this commit rather than deleting, so the key stays hidden
		// even if an earlier commit still holds it.
		store.put(commitEntryKey(key), BranchCommitReadingStore.TOMB_STONE_MARKER);
	}

	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		PairList<byte[], byte[]> tombStones = new PairList<>();
		for (byte[] key : keys) {
			tombStones.add(commitEntryKey(key), BranchCommitReadingStore.TOMB_STONE_MARKER);
		}
		store.put(tombStones);
	}

	/**
	 * Creates a commit entry key.
	 */
	@SuppressWarnings("PrimitiveArrayArgumentToVarargsMethod")
	private byte[] commitEntryKey(byte[] key) {
		return dataLayout.createCommitEntryKey(commitNameForDataKeys, key);
	}
}
