package org.solmerio.engine.index.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.HistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizationUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class offering functionality when dealing with historized stores.
 */
public class HistoryUtils {

	/**
	 * Returns the history of a specific entry in a historized store in the time
	 * range between <code>start</code> and <code>end</code>.
	 * 
	 * @throws StorageException
	 *             If one of the stored object is not available (or cast
	 *             correctly) or the storage system cannot read.
	 */
	public static <T extends Serializable> List<HistoryEntry<T>> getEntryHistory(String entryName, Class<T> entryClass,
			long start, long end, IStore rawStore, SchemaEntry schemaEntry) throws StorageException {

		// Only historized stores can be queried here. Any other schema fails this assertion.
		CCSMAssert.isTrue(schemaEntry.usesOption(EStorageOption.HISTORIZED),
				"This method does only work for historized stores!");

		return getEntryHistory(StringUtils.stringToBytes(entryName), entryClass, start, end, rawStore, schemaEntry);
	}

	/**
	 * Returns the history of a specific entry in a historized store in the time
	 * range between <code>start</code> and <code>end</code>.
	 */
	private static <T extends Serializable> List<HistoryEntry<T>> getEntryHistory(byte[] entryName, Class<T> entryClass,
			long start, long end, IStore rawStore, SchemaEntry schemaEntry) throws StorageException {

		PairList<Long, byte[]> rawResult = HistorizationUtils.queryHistory(entryName, start, end, rawStore, schemaEntry);
		// Entries are sorted by timestamp, oldest first, so that clearing on a tombstone keeps
		// only the entries after the latest tombstone. For example, 10:v1, 20:tombstone, 30:v2
		// yields only 30:v2.
		CollectionUtils.sortByFirst(rawResult);

		List<HistoryEntry<T>> result = new ArrayList<>();
		for (int i = 0; i < rawResult.size(); i++) {
			if (rawResult.getSecond(i) == null) {
				// this value is a tombstone, i.e. it is no longer present in
				// the current version. -> clear the history as soon as we
				// encounter a tombstone. This allows reusing tombstoned keys.
				result.clear();
			} else {
				try {
					T entry = entryClass.cast(StorageUtils.deserialize(rawResult.getSecond(i)));
					result.add(new HistoryEntry<>(rawResult.getFirst(i), entry));
				} catch (ClassCastException e) {
					// A value of the wrong type is reported as a StorageException, as the public
					// overload declares.
					throw new StorageException(e);
				}
			}
		}

		return result;
	}

	// ---------------------------------------------
	// Handling of branched stores
	// ---------------------------------------------

	/**
	 * Extracts commit descriptors from the meta-data of a raw branched store.
	 * See {@link BranchedStoreUtils} for details.
	 * <p>
	 * Returns an empty list if no commits exist.
	 */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(IStore store)
			throws StorageException {
		List<BranchCommitInfo> commitInfos = BranchedStoreUtils.getCommitInfos(store);
		// Commits are ordered by the natural order of ParentedCommitDescriptor. No commit infos
		// gives an empty list.
		return CollectionUtils.sort(CollectionUtils.map(commitInfos, HistoryUtils::convertToCommitDescriptor));
	}

	/**
	 * Same as {@link #extractCommitDescriptorsFromRawBranchedStore(IStore)} but
	 * only for a specific branch.
	 * <p>
	 * Returns an empty list if no commits exist.
	 */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(IStore store, String branch)
			throws StorageException {
		List<BranchCommitInfo> commitInfos = BranchedStoreUtils.getCommitInfosForBranch(store, branch);
		return CollectionUtils.sort(CollectionUtils.map(commitInfos, HistoryUtils::convertToCommitDescriptor));
	}

	/**
	 * Returns the parented commit descriptor describing the given
	 * <code>commit</code> in the raw branched store, or null if the commit does
	 * not yet exist.
	 * <p>
	 * If the initial commit was reached, the <code>ParentedCommitDescriptor</code> returned
	 * will have an empty list as its parents list.
	 * 
	 * @throws StorageException If deserialization fails or the storage cannot be read
	 */
	public static ParentedCommitDescriptor resolveParentedCommit(IStore store, CommitDescriptor commit)
			throws StorageException {
		byte[] commitKey = BranchedStoreUtils.commitKey(commitDescriptorToCommitName(commit));
		byte[] value = store.get(commitKey);
		// The commit key is absent when the commit has not been written yet.
		if (value == null) {
			return null;
		}

		return convertToCommitDescriptor(StorageUtils.deserialize(value));
	}

	/**
	 * Converts a {@link BranchCommitInfo} to a {@link ParentedCommitDescriptor}.
	 * <p>
	 * If the descriptor is the initial commit, the returned {@link ParentedCommitDescriptor}
	 * will have an empty list as its parents list.
	 */
	private static ParentedCommitDescriptor convertToCommitDescriptor(BranchCommitInfo commitInfo) {
		Pair<String, Long> commitName = BranchedStoreUtils.parseCommitName(commitInfo.getCommitName());
		CommitDescriptor commitDescriptor = new CommitDescriptor(commitName.getFirst(), commitName.getSecond());

		// A null parent name marks the initial commit. Every descriptor built here has at most one
		// parent.
		if (commitInfo.getParentCommitName() == null) {
			return new ParentedCommitDescriptor(commitDescriptor, Collections.emptyList());
		}

		Pair<String, Long> parentCommitName = BranchedStoreUtils.parseCommitName(commitInfo.getParentCommitName());
		CommitDescriptor parentCommitDescriptor = new CommitDescriptor(parentCommitName.getFirst(),
				parentCommitName.getSecond());

		return new ParentedCommitDescriptor(commitDescriptor, Collections.singletonList(parentCommitDescriptor));
	}

	// ---------------------------------------------
	// Handling of combination of historization and branched stores
	// ---------------------------------------------

	/**
	 * Returns the history of a single entry in a <b>branched</b> index.
	 * 
	 * @param key
	 *            key of the entry to query.
	 * @param startCommit
	 *            commit from which the history is to be returned. Must have
	 *            timestamp bigger than the <code>lowestTimestampBoundary</code>.
	 * @param lowestTimestampBoundary
	 *            lowest boundary timestamp for the search
	 * @param commitDescriptorIndex
	 *            index containing the history of the branch in which
	 *            <code>startCommit</code> was created.
	 * @param rawStore
	 *            the raw store without overlay.
	 * @param schemaEntry
	 *            The schema entry describing the store. Used to check that the
	 *            store is branched.
	 * @throws StorageException
	 *             if casting from store or querying the
	 *             <b>rawStore</b> fails.
	 * @return a list of the entries of type <code>ValueType</code> found in
	 *         the historical commits.
	 */
	public static <ValueType extends Serializable> List<ValueType> getEntryHistory(String key,
			CommitDescriptor startCommit, long lowestTimestampBoundary, CommitDescriptorIndex commitDescriptorIndex,
			IStore rawStore, SchemaEntry schemaEntry) throws StorageException {
		return getEntryHistory(key, startCommit, lowestTimestampBoundary, commitDescriptorIndex, rawStore,
				startCommit.getBranchName(), schemaEntry);
	}

	/**
	 * Same as the other functions but additionally supports passing the branch
	 * name of the <code>rawStore</code>.
	 */
	public static <ValueType extends Serializable> List<ValueType> getEntryHistory(String key,
			CommitDescriptor startCommit, long lowestTimestampBoundary, CommitDescriptorIndex commitDescriptorIndex,
			IStore rawStore, String rawStoreBranch, SchemaEntry schemaEntry) throws StorageException {
		CCSMAssert.isTrue(schemaEntry.usesOption(EStorageOption.BRANCHED),
				"This method does only work for historized stores!");

		// The comparison is strict, so a start commit whose timestamp equals the boundary is
		// rejected.
		CCSMAssert.isTrue(startCommit.getTimestamp() > lowestTimestampBoundary,
				"The startCommits timestamp must be bigger than "
						+ "the lowestTimestampBoundary (in order to search from new to old).");

		List<ValueType> entries = new ArrayList<>();

		Optional<CommitDescriptor> actualStartCommit = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(startCommit, lowestTimestampBoundary);
		// No actual commit at or before startCommit within the boundary means there is no history,
		// and the result is empty.
		if (!actualStartCommit.isPresent()) {
			return entries;
		}

		List<CommitDescriptor> historicalCommits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(actualStartCommit.get(), lowestTimestampBoundary);

		// We now have a list of relevant historical commits between
		// lowestTimestampBoundary and actualStartCommit which include all first
		// parent commits for each present commit.
		entries.addAll(extractValueTypesFromHistoricalCommits(historicalCommits, key, rawStore, rawStoreBranch));

		return entries;
	}

	/**
	 * Iterates over every (significant) historical commit and extracts the
	 * values of type <code>ValueType</code> for the entry described by
	 * <code>key</code>.
	 */
	private static <ValueType extends Serializable> List<ValueType> extractValueTypesFromHistoricalCommits(
			List<CommitDescriptor> historicalCommits,
			String key,
			IStore rawStore,
			String rawStoreBranch) throws StorageException {

		List<ValueType> extractedTypes = new ArrayList<>();
		if (historicalCommits.isEmpty()) {
			return extractedTypes;
		}

		CommitDescriptor lastCommit = CollectionUtils.getLast(historicalCommits);
		byte[] binaryKey = StringUtils.stringToBytes(key);
		// Every commit except the last is read directly by its commit entry key in one batch. The
		// last commit is read separately through a BranchCommitReadingStore.
		List<byte[]> queryKeys = CollectionUtils.map(historicalCommits.subList(0, historicalCommits.size() - 1),
				commitDescriptor -> BranchCommitReadingStore.commitEntryKey(
						commitDescriptorToCommitName(commitDescriptor), binaryKey));

		List<byte[]> rawValues = rawStore.get(queryKeys);

		byte[] oldRawValue = null;
		for (byte[] rawValue : rawValues) {

			// A null means that commit wrote nothing for this key.
			if (rawValue == null) {
				continue;
			}

			// A tombstone ends the walk at once. Values after it, including the last commit's
			// value, are not returned.
			if (BranchCommitReadingStore.isTombStone(rawValue)) {
				return extractedTypes;
			}

			// if the values are exactly the same, there is no need to resolve
			// the data references and cast the data.
			if (oldRawValue != null && Arrays.equals(oldRawValue, rawValue)) {
				continue;
			}
			// The comparison tracks the raw stored bytes, before any data reference is resolved.
			oldRawValue = rawValue;

			convertAndAppend(BranchCommitReadingStore.resolveDataReference(rawValue, rawStore), extractedTypes);
		}

		byte[] lastCommitName = commitDescriptorToCommitName(lastCommit);
		// If the last commit is not in the raw store, its value is skipped.
		if (BranchedStoreUtils.commitExists(lastCommitName, rawStore)) {
			BranchCommitReadingStore store = new BranchCommitReadingStore(rawStore, lastCommitName);

			byte[] lastValue = store.get(binaryKey);
			if (lastValue != null) {
				// The last value is skipped when its bytes equal the most recently appended raw
				// value, which avoids a repeated trailing entry.
				if (oldRawValue == null || !Arrays.equals(oldRawValue, lastValue)) {
					convertAndAppend(lastValue, extractedTypes);
				}
			}
		}

		return extractedTypes;
	}

	/**
	 * Converts the {@link CommitDescriptor} into a branched commit name.
	 */
	private static byte[] commitDescriptorToCommitName(CommitDescriptor lastCommit) {
		return BranchedStoreUtils.createCommitName(lastCommit.getBranchName(), lastCommit.getTimestamp());
	}

	/**
	 * Deserializes the binary representation <code>binaryValue</code> and, if
	 * the deserialized value is not <code>null</code>, adds it to the
	 * <code>extractedTypes</code>.
	 */
	private static <ValueType extends Serializable> void convertAndAppend(byte[] binaryValue,
			List<ValueType> extractedTypes) throws StorageException {
		ValueType value = StorageUtils.deserialize(binaryValue);
		// Values that deserialize to null are left out of the result.
		if (value != null) {
			extractedTypes.add(value);
		}
	}

}
