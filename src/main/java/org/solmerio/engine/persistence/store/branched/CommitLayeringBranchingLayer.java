package org.solmerio.engine.persistence.store.branched;

import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An implementation of {@link BranchCommitInfoBasedBranchingLayerBase} which
 * stores the entries of each commit under the commit's own key prefix and
 * resolves deduplicated values via separate data entries.
 */
public class CommitLayeringBranchingLayer extends BranchCommitInfoBasedBranchingLayerBase {

	/** Constructor. */
	public CommitLayeringBranchingLayer(IStore store, ICommitLayeringDataLayout dataLayout) {
		super(store, dataLayout);
	}

	@Override
	protected IStore createReadingStore(byte[] commitName) throws StorageException {
		return new BranchCommitReadingStore(store, dataLayout, commitName);
	}

	@Override
	protected IStore createWritingStore(byte[] commitName, byte[] parentCommitName) throws StorageException {
		return new BranchCommitInsertingStore(store, dataLayout, commitName);
	}

	@Override
	public void deleteCommit(byte[] commitKey) throws StorageException {
		// Read before removal, because the entry prefix comes from the stored info's data key
		// name.
		IBranchCommitInfo commitInfo = dataLayout.deserializeCommitInfo(store.get(commitKey));

		/** We delete the info first ... */
		store.remove(commitKey);

		/** ... and then wipe the commit entries. */
		store.removeByPrefix(dataLayout.createCommitEntryKey(Objects.requireNonNull(commitInfo).getCommitNameForDataKeys(), null));
	}

	/**
	 * Creates a reading store for the exact commit with the given name.
	 */
	public BranchCommitReadingStore createExactCommitReadingStore(byte[] commitName) throws StorageException {
		// The cast holds because createReadingStore in this class always returns a
		// BranchCommitReadingStore.
		return (BranchCommitReadingStore) createReadingStore(commitName);
	}

	/**
	 * Re-computes and persists the head commit pointers for all branches that
	 * have a head key in the store.
	 */
	public void recalculateHeadCommitPointers() throws StorageException {
		List<byte[]> allHeadKeys = getHeadKeys(store);

		for (byte[] headKey : allHeadKeys) {
			String branch = dataLayout.extractBranchNameFromHeadKey(headKey);
			recalculateHeadCommitPointer(branch);
		}
	}

	/**
	 * Batch-resolves all deduplication entries.
	 */
	private void batchResolveDeduplicationReferences(List<byte[]> values) throws StorageException {
		List<byte[]> deduplicationKeys = new ArrayList<>();
		List<Integer> deduplicationIndexes = new ArrayList<>();

		for (int i = 0; i < values.size(); i++) {
			if (!BranchCommitReadingStore.isActualValueOrTombStone(values.get(i))) {
				deduplicationIndexes.add(i);
				deduplicationKeys.add(dataLayout.createDataKey(values.get(i)));
			}
		}

		if (!deduplicationIndexes.isEmpty()) {
			// One batched lookup; results are assumed to line up with deduplicationKeys by
			// position.
			List<byte[]> deduplicatedValues = store.get(deduplicationKeys);

			for (int i = 0; i < deduplicationIndexes.size(); i++) {
				values.set(deduplicationIndexes.get(i), deduplicatedValues.get(i));
			}
		}
	}

	/**
	 * Creates a reference key for the given value: the 128-bit murmur3 hash of the
	 * value followed by the value's first four bytes.
	 */
	public static byte[] createReferenceKey(byte[] value) {
		// Four bytes of the 20 are overwritten after the hash, so the key is 16 hash bytes plus 4
		// value bytes.
		byte[] result = new byte[20];
		// A murmur3_128 hash is 16 bytes long; asking writeBytesTo for 20 copies only those 16.
		Hashing.murmur3_128().hashBytes(value).writeBytesTo(result, 0, 20);
		// Requires the value to have at least 4 bytes, otherwise arraycopy throws.
		System.arraycopy(value, 0, result, 16, 4);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getValues(PairList<String, Long> allBranchNamesAndTimestamps, byte[] key) throws StorageException {
		/** Create the commit info keys for all branch names and timestamps. */
		List<byte[]> commitInfoKeys = new ArrayList<>(allBranchNamesAndTimestamps.size());
		for (int i = 0; i < allBranchNamesAndTimestamps.size(); ++i) {
			byte[] commitName = createCommitName(allBranchNamesAndTimestamps.getFirst(i), allBranchNamesAndTimestamps.getSecond(i));
			commitInfoKeys.add(dataLayout.createCommitInfoKey(commitName));
		}

		// Missing commit infos come back as null and deserialize to null.
		List<byte[]> commitInfoData = store.get(commitInfoKeys);
		List<IBranchCommitInfo> commitInfos = CollectionUtils.mapWithException(commitInfoData, dataLayout::deserializeCommitInfo);

		/**
		 * Create all the commit entry keys. Missing commit infos yield an empty key.
		 */
		List<byte[]> commitEntryKeys = CollectionUtils.map(commitInfos, infoData -> {
			if (infoData == null) {
				// An empty key is used so that the lists keep one slot per requested branch and
				// timestamp.
				return new byte[0];
			}

			return dataLayout.createCommitEntryKey(infoData.getCommitNameForDataKeys(), key);
		});

		// Values keep the order of allBranchNamesAndTimestamps, one per requested commit.
		List<byte[]> values = store.get(commitEntryKeys);
		batchResolveDeduplicationReferences(values);
		return values;
	}

	/**
	 * Returns all commit keys.
	 */
	public List<byte[]> getCommitKeys() throws StorageException {
		// An info key with an empty name is exactly the info prefix, so every commit info key
		// matches.
		return StorageUtils.listKeysStartingWith(dataLayout.createCommitInfoKey(new byte[0]), store);
	}

	/** {@inheritDoc} */
	@Override
	public long removeOrphanedDataEntries(ICancelable cancelable) throws StorageException, ExecutionCanceledException {
		// Synchronized because the scan callbacks may run concurrently.
		Set<ByteArrayWrapper> dataReferencesToRemove = Collections.synchronizedSet(new HashSet<>());

		/** Collect all data references. */
		store.scanKeys(dataLayout.createDataKey(new byte[0]), (key, value) -> {
			byte[] referenceHash = dataLayout.extractReferenceHash(key);
			dataReferencesToRemove.add(new ByteArrayWrapper(referenceHash));
		});

		// Data references are collected first and then thinned out, so only references no commit
		// entry uses remain.
		cancelable.verifyNotCanceled();

		/**
		 * ... and eliminate those from the set that are still referenced by a commit entry.
		 */
		dataLayout.scanAllCommitEntries(store, (key, value) -> {
			if (!BranchCommitReadingStore.isActualValueOrTombStone(value)) {
				dataReferencesToRemove.remove(new ByteArrayWrapper(value));
			}
		}, true);

		cancelable.verifyNotCanceled();

		/** Perform the removal. */
		store.remove(convertToDataKeys(dataReferencesToRemove));
		// Count of removed data entries.
		return dataReferencesToRemove.size();
	}

	/**
	 * Converts the passed data references (not keys) to actual key values.
	 *
	 * @see ICommitLayeringDataLayout#createDataKey(byte[])
	 */
	private List<byte[]> convertToDataKeys(Set<ByteArrayWrapper> dataReferences) {
		List<byte[]> results = new ArrayList<>();
		for (ByteArrayWrapper dataReference : dataReferences) {
			results.add(dataLayout.createDataKey(dataReference.getBytes()));
		}

		return results;
	}

	/** {@inheritDoc} */
	@Override
	public void scanAllKeysInAllCommits(Consumer<byte[]> keyConsumer) throws StorageException {
		// Only keys are requested, so the value passed to the callback is unused.
		dataLayout.scanAllCommitEntries(store, (key, unused) -> keyConsumer.accept(dataLayout.extractUnderlyingKeyFromCommitEntryKey(key)), false);
	}
}
