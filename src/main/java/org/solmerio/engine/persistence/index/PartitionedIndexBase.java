package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for partitioned indices. This is a uniform path based index.
 */
public abstract class PartitionedIndexBase<T extends Serializable> extends PartitionIndexBase {
	

	/** Constructor for an index whose keys are not abbreviated. */
	protected PartitionedIndexBase(IStore store) {
		this(store, false);
	}

	/**
	 * Constructor
	 */
	protected PartitionedIndexBase(IStore store, boolean autoAbbreviate) {
		super(store, autoAbbreviate);
	}

	/** Add the given list of values for the given uniform paths. */
	protected void setValues(String partition, PairList<String, T> uniformPathsAndValues)
			throws StorageException {
		addPartition(partition);

		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			// Registers the partition before the values are written, so a stored value is never
			// reachable without its partition being listed.
			String key = makeKey(partition, uniformPathsAndValues.getFirst(i));
			byte[] value = StorageUtils.serialize(uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}

		store.putWithStrings(keysValues);
	}

	/**
	 * Add values for partition and path to this index. This operation replaces any existing entries,
	 * identified by the partition and path.
	 */
	protected void setValues(PairList<PartitionAndPath, T> uniformPathsAndValues)
			throws StorageException {

		// Each partition is registered once, even when it occurs for many paths.
		Set<String> partitions = CollectionUtils.mapToSet(uniformPathsAndValues.getFirstList(),
				PartitionAndPath::getPartition);
		addPartitions(partitions);

		// Values are written in one batch; a later pair with the same partition and path
		// overwrites an earlier one.
		PairList<String, byte[]> keysValues = uniformPathsAndValues.mapWithException(
				key -> makeKey(key.getPartition(), key.getUniformPath()), StorageUtils::serialize);

		store.putWithStrings(keysValues);
	}

	/**
	 * Add values for partition, path and value to this index. The key (partition and path) is derived by
	 * {@link PartitionIndexBase#makeKey}.
	 *
	 * <b>Note:</b> If there is an existing value for an entry, it is replaced. If you need different
	 * behaviour have a look at {@link #setOrMergeValues(String, Map, BinaryOperator)}.
	 */
	protected void setValues(Map<String, Map<String, T>> uniformPathsAndValuesWithPartition)
			throws StorageException {

		PairList<String, byte[]> keysValues = new PairList<>();

		Set<String> partitions = new HashSet<>();
		for (Map.Entry<String, Map<String, T>> uniformPathsAndValuesPerPartition : uniformPathsAndValuesWithPartition.entrySet()) {
			String partition = uniformPathsAndValuesPerPartition.getKey();
			Map<String, T> uniformPathsAndValues = uniformPathsAndValuesPerPartition.getValue();

			for (Map.Entry<String, T> uniformPathAndValue : uniformPathsAndValues.entrySet()) {
				String key = makeKey(partition, uniformPathAndValue.getKey());
				byte[] value = StorageUtils.serialize(uniformPathAndValue.getValue());

				keysValues.add(key, value);
			}
			partitions.add(partition);
		}
		// Partitions are registered before the batch write, also for partitions whose inner map is
		// empty.
		addPartitions(partitions);
		store.putWithStrings(keysValues);
	}

	/**
	 * Same as {@link #setOrMergeValues(String, Map, BinaryOperator)} but for multiple partitions
	 */
	protected void setOrMergeValues(
			Map<String, Map<String, T>> uniformPathsAndValuesWithPartition,
			BinaryOperator<T> mergeFunction) throws StorageException {
		CollectionUtils.forEach(
				uniformPathsAndValuesWithPartition.entrySet(),
				entry -> setOrMergeValues(entry.getKey(), entry.getValue(), mergeFunction));
	}

	/**
	 * Same as {@link #setValues(Map)} but if there is already an existing value for an entry, the values
	 * are merged with the given mergeFunction.
	 */
	protected void setOrMergeValues(String partition, Map<String, T> uniformPathsAndValues,
			BinaryOperator<T> mergeFunction) throws StorageException {
		// fetch (possible) existing values
		List<String> uniformPaths = List.copyOf(uniformPathsAndValues.keySet());
		// Returns one entry per path in the same order as uniformPaths, with null where nothing is
		// stored, so index i pairs with path i.
		List<T> existingValuesForPaths = getValues(partition, uniformPaths);

		// collect the merged values in a new map
		Map<String, T> mergedValues = new HashMap<>(uniformPathsAndValues.size());

		// Paths come from a map key set and are unique, so the containsKey branch below never
		// triggers within one call.
		for (int i = 0; i < uniformPaths.size(); i++) {
			String path = uniformPaths.get(i);

			// existing value
			T oldValue = existingValuesForPaths.get(i);
			// if the path was already merged, merge with that value instead
			if (mergedValues.containsKey(path)) {
				oldValue = mergedValues.get(path);
			}
			T valueToAdd = uniformPathsAndValues.get(path);
			// check if there was an existing value
			// -> merge the new and old value and this will be added to the existing values again
			if (oldValue != null) {
				// Argument order is (stored, new); non-commutative merge functions depend on it.
				// Without a stored value the new value is kept as is.
				valueToAdd = mergeFunction.apply(oldValue, valueToAdd);
			}
			mergedValues.put(path, valueToAdd);

		}
		// This read-merge-write runs without a lock, so concurrent merges into the same path may
		// overwrite each other.
		setValues(Map.of(partition, mergedValues));
	}

	/** Return value for the given uniform path. */
	protected T getValue(String partition, String uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeKey(partition, uniformPath)));
	}

	/** Return a specific value from the index */
	protected T getValue(String partition, UniformPath uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeKey(partition, uniformPath)));
	}

	/** Returns the values for all given uniformPaths within the given partition. */
	protected List<T> getValues(String partition, List<String> uniformPaths)
			throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeKeys(partition, uniformPaths)));
	}

	/** Returns the values for all given pairs of partition and uniformPaths. */
	public List<T> getValues(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (PartitionAndPath partition : partitionAndPaths) {
			keys.add(makeKey(partition.getPartition(), partition.getUniformPath()));
		}

		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/** Returns the values for all given uniformPaths within the given partition. */
	protected List<T> getValuesForUniformPaths(String partition, List<UniformPath> uniformPaths)
			throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeKeysForUniformPaths(partition,
				uniformPaths)));
	}

	/** Similar to {@link #getValuesForUniformPaths} but for multiple partitions */
	protected Map<String, Map<String, T>> getValuesForUniformPaths(List<String> partitions,
			List<UniformPath> uniformPaths) throws StorageException {
		return getValues(partitions, CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	protected Map<String, Map<String, T>> getValues(Collection<String> partitions,
			Collection<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			for (String uniformPath : uniformPaths) {
				keys.add(makeKey(partition, uniformPath));
			}
		}
		List<byte[]> rawData = store.getWithStrings(keys);

		// The key list is built as a full cross product, so the store must return exactly
		// partitions times paths results.
		CCSMAssert.isTrue(rawData.size() == partitions.size() * uniformPaths.size(),
				"Expected same number for values returned from store");

		Map<String, Map<String, T>> partitionsToPathAndValues = new HashMap<>();

		// NOTE: The values from the store are ordered partition then paths,
		// i.e. (part1, p1), (part1, p2), (part2, p1), (part2, p2), ...
		int i = 0;
		for (String partition : partitions) {

			if (!partitionsToPathAndValues.containsKey(partition)) {
				// Every requested partition gets a map, even if none of its paths has a value;
				// missing values are left out instead of mapped to null.
				partitionsToPathAndValues.put(partition, new HashMap<>());
			}

			for (String uniformPath : uniformPaths) {
				T value = StorageUtils.deserialize(rawData.get(i));
				if (value != null) {
					partitionsToPathAndValues.get(partition).put(uniformPath, value);
				}
				i++;
			}
		}

		return partitionsToPathAndValues;

	}

	/** Returns the value for the given path for multiple partitions. */
	protected List<T> getValues(List<String> partitions, UniformPath uniformPath)
			throws StorageException {
		List<String> keys = new ArrayList<>();

		for (String tag : partitions) {
			keys.add(makeKey(tag, uniformPath));
		}

		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/**
	 * Returns all values of the given partition in the form of a {@link Map}. The key indicates the
	 * path, the value the content of the path.
	 */
	private Map<UniformPath, T> getValuesByUniformPath(String partition) throws StorageException {
		Map<UniformPath, T> result = new HashMap<>();

		// Scans every key with the partition's prefix, so the cost grows with the size of the
		// whole partition.
		for (Pair<byte[], byte[]> keyAndValue : store.getEntriesStartingWith(makePartitionKeyPrefix(partition))) {
			String keyAsString = StringUtils.bytesToString(keyAndValue.getFirst());
			UniformPath uniformPath = splitKeyAsUniformPath(keyAsString).getSecond();
			result.put(uniformPath, StorageUtils.deserialize(keyAndValue.getSecond()));
		}

		return result;
	}

	/** Sets the value for the given partition and uniform path. */
	public void setValue(String partition, String uniformPath, T value) throws StorageException {
		addPartition(partition);

		store.putWithString(makeKey(partition, uniformPath), StorageUtils.serialize(value));
	}

	/** Remove uniform paths from this index. */
	protected void removeValues(String partition, List<String> uniformPathsToBeDeleted) throws StorageException {
		// Does not remove the partition from the partition list, even if it ends up empty.
		store.removeWithStrings(makeKeys(partition, uniformPathsToBeDeleted));
	}

	/**
	 * Returns entire contents of this index. The format of the result is as follows: A {@link Pair}
	 * object is returned for each partition.
	 * 
	 * The actual elements are returned by uniform path in a {@link Map}.
	 * 
	 * CAUTION: THIS METHOD IS FOR DEBUGGING AND TESTING ONLY
	 */
	@VisibleForTesting
	public List<Pair<String, Map<UniformPath, T>>> getAllValuesDebug() throws StorageException {
		List<Pair<String, Map<UniformPath, T>>> result = new ArrayList<>();
		for (String partition : getPartitions()) {
			result.add(new Pair<>(partition, getValuesByUniformPath(partition)));
		}

		return result;
	}

}
