package org.solmerio.engine.persistence.index;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Collection of utility methods for partitioned indexes.
 */
public class PartitionIndexUtils {

	/** The key under which the list of partitions is stored. */
	public static final String PARTITION_LIST_KEY = "#-#partition-list#-#";

	/** The key under which the list of partitions with merges is stored. */
	public static final String MERGED_PARTITIONS_LIST_KEY = "#-#partitions-with-merges#-#";

	/** Postfix of the keys holding the merged paths of a partition. */
	private static final String MERGED_ENTRIES_KEY_POSTFIX = "#";

	/** Add a collection partitions to the stored list. */
	public static void addStoredPartitions(ConvenientStore store, Set<String> partitions)
			throws StorageException {
		addStoredPartitions(store, partitions, PARTITION_LIST_KEY);
	}

	/**
	 * Add a collection partitions by key to the stored list.
	 *
	 * @return Modified set of partitions.
	 */
	public static Set<String> addStoredPartitions(ConvenientStore store,
			Collection<String> partitions, String key) throws StorageException {
		// The lock is per list key, so concurrent read-modify-write cycles on the same list cannot
		// lose each other's additions; different keys do not block each other.
		Lock lock = store.obtainLock(key);
		lock.lock();
		try {
			// collect currently stored partitions
			Set<String> storedPartitions = new HashSet<>(getStoredPartitions(store, key));

			// only write back if a partition was not stored yet
			if (storedPartitions.addAll(partitions)) {
				// updated partitions
				store.putWithString(key,
						StorageUtils.serialize(CollectionUtils.sort(storedPartitions)));
			}
			// return modified set
			return storedPartitions;
		} finally {
			lock.unlock();
		}
	}

	/** Add the merged paths of a partition. */
	public static void addMergedPathsOfPartition(ConvenientStore store, String partition,
			Collection<String> mergedPaths, StorageStringAbbreviator abbreviator,
			ParentedCommitDescriptor mergeCommit) throws StorageException {

		// Save that the partition has merges
		if (!mergedPaths.isEmpty()) {
			// An empty path collection does not register the partition, but the write below still
			// runs and rewrites the existing entry with the same content.
			addStoredPartitions(store, List.of(partition), MERGED_PARTITIONS_LIST_KEY);
		}

		// The merged paths are stored under the partition's key, the lock is specific to that key.
		String mergedPathsKey = makeMergedPartitionEntriesKey(partition);
		// The lock name is the entry key, so two writers for the same partition are serialized
		// against each other by this lock, whatever their merge commits.
		Lock lock = store.obtainLock(mergedPathsKey);

		lock.lock();
		try {
			// Reads the current entry through the shared list lock, which is a different lock from
			// the one held here; the union below keeps earlier paths, so a call only ever grows
			// the stored set.
			Set<String> existingMergedPaths =
					Set.copyOf(PartitionIndexUtils.getMergedPathsOfPartition(store, Set.of(partition),
							abbreviator).getSecondList());

			// Sets.union returns a view; duplicates between old and new paths collapse, so each
			// path is stored once.
			Set<String> combinedMergedPaths = Sets.union(Set.copyOf(mergedPaths), existingMergedPaths);

			// Store the abbreviated paths as a sorted integer list.
			List<Integer> combinedMergedPathsList = CollectionUtils.mapWithException(
					combinedMergedPaths, abbreviator::abbreviate);
			// Paths are stored as their abbreviation integers in ascending order, so equal path
			// sets always produce the same bytes regardless of insertion order.
			byte[] mergedPaths2 = ByteArrayUtils.serializeIntegerList(CollectionUtils.sort(
					combinedMergedPathsList, Integer::compareTo));
			store.putWithString(mergedPathsKey, mergedPaths2);
		} finally {
			lock.unlock();
		}
	}

	/** Removes all merges paths from the given partitions. Clears list of partitions with merges. */
	public static void removeAllMergedPathsOfPartition(ConvenientStore store,
			Collection<String> partitions) throws StorageException {
		// Holds the list lock while removing entries and list members so readers in
		// getMergedPathsOfPartition never see one change without the other; removeStorePartitions
		// takes the same lock again, which requires the store lock to be reentrant.
		Lock lock = store.obtainLock(MERGED_PARTITIONS_LIST_KEY);
		lock.lock();
		try {
			// remove the merged paths and the partitions from the list of partitions with merges
			store.removeWithStrings(
					partitions.stream().map(PartitionIndexUtils::makeMergedPartitionEntriesKey).toList());
			removeStorePartitions(store, partitions, MERGED_PARTITIONS_LIST_KEY);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns a pair list of the given partitions and the merged paths stored for each of
	 * them.
	 */
	public static PairList<String, String> getMergedPathsOfPartition(
			ConvenientStore store, Set<String> partitions,
			StorageStringAbbreviator abbreviator) throws StorageException {
		PairList<String, String> result = new PairList<>();

		// lock all operations
		Lock lock = store.obtainLock(MERGED_PARTITIONS_LIST_KEY);

		lock.lock();
		try {
			// The key list is built from the same set iteration as the forEach below, so position
			// i in the store result belongs to the i-th partition of that iteration.
			List<String> partitionMergedPathsList =
					partitions.stream().map(PartitionIndexUtils::makeMergedPartitionEntriesKey).toList();

			CollectionUtils.forEachWithException(partitions,
					store.getWithStrings(partitionMergedPathsList), (partition, mergedPaths) -> {
						// skip null
						if (mergedPaths == null) {
							// A partition without a stored entry contributes nothing, so
							// partitions may be missing from the result rather than paired with an
							// empty list.
							return;
						}

						List<Integer> mergedPathsList = ByteArrayUtils.deserializeIntegerList(mergedPaths);
						result.addAll(partition,
								CollectionUtils.mapWithException(mergedPathsList, abbreviator::unabbreviate));
					});
		} finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * Make the key for the merged paths of the partition. Key is constructed with a prefix of known
	 * {@link #MERGED_PARTITIONS_LIST_KEY}
	 */
	private static String makeMergedPartitionEntriesKey(String partition) {
		// Example: partition "p" gives "#-#partitions-with-merges#-#p#". Because the list key is a
		// prefix, extractPartitionFromPartitionedMetaKey can cut it back out.
		return MERGED_PARTITIONS_LIST_KEY + partition + MERGED_ENTRIES_KEY_POSTFIX;
	}



	/**
	 * Extract the partition key back from the PartitionedIndex meta key
	 * {@link #MERGED_PARTITIONS_LIST_KEY}
	 */
	public static String extractPartitionFromPartitionedMetaKey(String partitionMetaKey) {

		// Removes the list-key prefix and the one-character postfix; the input must have been
		// built by makeMergedPartitionEntriesKey, or the substring bounds may be wrong or throw.
		return partitionMetaKey.substring(PartitionIndexUtils.MERGED_PARTITIONS_LIST_KEY.length(),
				partitionMetaKey.length() - MERGED_ENTRIES_KEY_POSTFIX.length());
	}



	/**
	 * Get the list of stored partitions (empty list if none is stored). This is only as updated as
	 * the {@link #PARTITION_LIST_KEY} using for updating it.
	 */
	public static List<String> getStoredPartitions(ConvenientStore store)
			throws StorageException {
		return getStoredPartitions(store, PARTITION_LIST_KEY);
	}

	/**
	 * Get the list of stored partitions (empty list if none is stored) by key. This is only as
	 * updated as the keys using for updating it.
	 */
	public static List<String> getStoredPartitions(ConvenientStore store, String key)
			throws StorageException {
		// A missing key deserializes to null and yields a fresh mutable list, which callers may
		// modify in place.
		List<String> partitions = StorageUtils.deserialize(store.getWithString(key));
		if (partitions == null) {
			return new ArrayList<>();
		}
		return partitions;
	}

	/** Remove a collection of partitions by key from the stored list of partitions. */
	public static void removeStorePartitions(ConvenientStore store,
			Collection<String> partitionsToRemove, String key) throws StorageException {
		// Returns before locking so an empty removal never rewrites the stored list.
		if (partitionsToRemove.isEmpty()) {
			return;
		}

		Lock lock = store.obtainLock(key);
		lock.lock();
		try {
			// collect current stored partitions
			List<String> storedPartitions = getStoredPartitions(store, key);

			// remove partitions
			storedPartitions.removeAll(partitionsToRemove);
			// The list is written back even if nothing was removed; it stays sorted like in
			// addStoredPartitions.
			store.putWithString(key, StorageUtils.serialize(CollectionUtils.sort(storedPartitions)));
		} finally {
			lock.unlock();
		}
	}


}
