package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StringKeyCollectingCallback;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Index for metric values. Note that all metrics are part of this one index.
 * Keys consist of the partition name, the {@link #SEPARATOR} and the uniform
 * path.
 */
@Index(name = "(dynamic)", options = { EStorageOption.BRANCHED })
public class MetricsIndex extends ProjectIndexWithDynamicNameBase {

	/** Name of the index */
	public static final String INDEX_NAME = "metrics";

	/** Separator for partitions */
	public static final String SEPARATOR = "#!#";

	/** Constructor. */
	public MetricsIndex(IStore store) {
		// The base class receives the store; all keys below are written to and read from it as
		// UTF-8 strings of partition, separator and path.
		super(store);
	}

	/**
	 * Fetches values for a list of partitions and paths. The list of returned
	 * values is guaranteed to have the same length as the keys list.
	 * 
	 * @param partitionsAndPathes
	 *            Pairs of partition and paths
	 * @return List of values. Entries have {@code null} value if no such value
	 *         exists.
	 */
	public List<Object> getValues(PairList<String, String> partitionsAndPathes)
			throws StorageException {
		// Values come back in the order of the requested pairs, so index i of the result belongs
		// to pair i of the argument.
		List<Object> result = new ArrayList<Object>();
		for (byte[] value : getRawValues(partitionsAndPathes)) {
			result.add(StorageUtils.deserializeCompactObject(value));
		}
		return result;
	}

	/**
	 * Fetches raw values for a list of partitions and paths. The list of
	 * returned values is guaranteed to have the same length as the keys list.
	 * 
	 * @param partitionsAndPathes
	 *            Pairs of partition and paths
	 * @return List of raw (i.e. byte[]) values. Entries have {@code null} value
	 *         if no such value
	 */
	public List<byte[]> getRawValues(
			PairList<String, String> partitionsAndPathes) throws StorageException {
		return store.get(createKeys(partitionsAndPathes));
	}

	// Builds one raw key per pair, keeping the pair order so that results from the store line up
	// with the request.
	private static List<byte[]> createKeys(
			PairList<String, String> partitionsAndPathes) {
		List<byte[]> keys = new ArrayList<byte[]>();
		for (int i = 0; i < partitionsAndPathes.size(); i++) {
			keys.add(createRawKey(partitionsAndPathes.getFirst(i),
					partitionsAndPathes.getSecond(i)));
		}
		return keys;
	}

	/**
	 * Builds a paired list of Partitions and paths from two lists. This will
	 * result that in the returned list, every partition is associated with each
	 * path, and vice versa.
	 */
	public static PairList<String, String> buildPartitionAndPathList(
			List<String> partitions, List<String> paths) {
		// Builds the cross product grouped by partition, e.g. partitions [a, b] and paths [x, y,
		// z] give 6 pairs: (a,x), (a,y), (a,z), (b,x), (b,y), (b,z). An empty list on either side
		// gives an empty result.
		PairList<String, String> partitionAndPaths = new PairList<String, String>();
		for (String partition : partitions) {
			for (String file : paths) {
				partitionAndPaths.add(partition, file);
			}
		}
		return partitionAndPaths;
	}

	/** Fetches the flat value for a given position. */
	public Object getValue(String partition, String uniformPath)
			throws StorageException {
		PairList<String, String> partitionsAndPathes = new PairList<String, String>();
		partitionsAndPathes.add(partition, uniformPath);
		// Exactly one pair was requested, so the result has exactly one entry.
		return getValues(partitionsAndPathes).get(0);
	}

	/** Fetches the flat value for a given position. */
	public Object getValue(String partition, UniformPath uniformPath)
			throws StorageException {
		return getValue(partition, uniformPath.toString());
	}

	/**
	 * Removes entries from this index.
	 * 
	 * @param uniformPaths
	 *            The uniform paths for which the entries should be removed.
	 * @param partition
	 *            One or more partition/epoch names for which the entry should
	 *            be removed.
	 */
	public void removeEntries(Collection<String> uniformPaths,
			String... partition) throws StorageException {
		removeEntries(uniformPaths, Arrays.asList(partition));
	}

	/**
	 * Removes entries from this index.
	 * 
	 * @param uniformPaths
	 *            The uniform paths for which the entries should be removed.
	 * @param partition
	 *            One or more partition/epoch names for which the entry should
	 *            be removed.
	 */
	public void removeEntriesForUniformPaths(
			Collection<UniformPath> uniformPaths, String... partition)
			throws StorageException {
		removeEntries(CollectionUtils.map(uniformPaths, UniformPath::toString),
				Arrays.asList(partition));
	}

	/**
	 * Removes entries from this index.
	 * 
	 * @param uniformPaths
	 *            The keys for which the entries should be removed.
	 * @param partitions
	 *            One or more partition/epoch names for which the entry should
	 *            be removed.
	 */
	public void removeEntries(Collection<String> uniformPaths,
			Collection<String> partitions) throws StorageException {
		List<byte[]> keysToDelete = new ArrayList<byte[]>();
		for (String partition : partitions) {
			// Every partition is combined with every path, so 2 partitions and 3 paths delete 6
			// keys.
			for (String uniformPath : uniformPaths) {
				keysToDelete.add(createRawKey(partition, uniformPath));
			}
		}

		store.remove(keysToDelete);
	}

	/** Create a raw metrics store key */
	public static byte[] createRawKey(String partition, String uniformPath) {
		return StringUtils.stringToBytes(createKey(partition, uniformPath));
	}

	/** Create a raw metrics store key */
	public static byte[] createRawKey(String partition, UniformPath uniformPath) {
		return createRawKey(partition, uniformPath.toString());
	}

	/** Create a key in the index */
	protected static String createKey(String partition, String uniformPath) {
		// For example, partition "loc" and path "src/A.java" give "loc#!#src/A.java". Readers
		// split at the first separator, so the partition must not contain "#!#", while the path
		// may.
		return partition + SEPARATOR + uniformPath;
	}

	/** Create a key in the index */
	protected static String createKey(String partition, UniformPath path) {
		return createKey(partition, path.toString());
	}

	/**
	 * Writes the flat object metrics for a given partition.
	 * 
	 * @param values
	 *            Pairs of uniform path and value.
	 */
	public <T extends Serializable> void setValues(
			PairList<String, T> values, String partition)
			throws StorageException {
		setValues(Collections.singletonList(values),
				Collections.singletonList(partition));
	}

	/**
	 * Writes the flat object metrics for a given partition.
	 * 
	 * @param values
	 *            Pairs of uniform path and value.
	 */
	public <T extends Serializable> void setValuesForUniformPaths(
			PairList<UniformPath, T> values, String partition)
			throws StorageException {
		setValuesForUniformPaths(Collections.singletonList(values),
				Collections.singletonList(partition));
	}

	/**
	 * Writes the flat object metrics for given partitions.
	 * 
	 * @param allValues
	 *            For each partition, the pairs of uniform path and value. Must
	 *            have the same length as the partitions.
	 */
	public <T extends Serializable> void setValuesForUniformPaths(
			List<PairList<UniformPath, T>> allValues, List<String> partitions)
			throws StorageException {
		setValues(CollectionUtils.map(allValues,
				UniformPathCompatibilityUtil::convertPairList), partitions);
	}

	/**
	 * Writes the flat object metrics for given partitions.
	 * 
	 * @param allValues
	 *            For each partition, the pairs of uniform path and value. Must
	 *            have the same length as the partitions.
	 */
	public <T extends Serializable> void setValues(
			List<PairList<String, T>> allValues, List<String> partitions)
			throws StorageException {
		// Values at index i are written into the partition at index i, so both lists must match.
		CCSMAssert.isTrue(allValues.size() == partitions.size(),
				"Values and partitions must have same length.");

		// Entries of all partitions are collected first and written in a single put.
		PairList<byte[], byte[]> valuesToWrite = new PairList<byte[], byte[]>();
		for (int i = 0; i < allValues.size(); ++i) {
			String partition = partitions.get(i);
			PairList<String, T> values = allValues.get(i);
			for (int j = 0; j < values.size(); ++j) {
				valuesToWrite.add(
						createRawKey(partition, values.getFirst(j)),
						StorageUtils.serializeCompactObject(values.getSecond(j)));
			}
		}

		store.put(valuesToWrite);
	}

	/**
	 * Converts a collection of keys (partition + separator + path) back into a
	 * corresponding {@link ListMap} structure in which each partition is
	 * associated with all paths it contains.
	 */
	public static ListMap<String, String> convertKeys(List<String> keys) {
		ListMap<String, String> result = new ListMap<String, String>();
		for (String key : keys) {
			// Limit 2 splits at the first separator only and leaves any later "#!#" in the path. A
			// key without the separator yields a single part, and parts[1] then throws
			// ArrayIndexOutOfBoundsException.
			String[] parts = key.split(SEPARATOR, 2);
			result.add(parts[0], parts[1]);
		}
		return result;
	}

	/**
	 * Converts a collection of keys (partition + separator + path) back into a
	 * corresponding {@link ListMap} structure in which each partition is
	 * associated with all paths it contains.
	 */
	public static ListMap<String, UniformPath> convertKeysAsUniformPaths(
			List<String> keys) {
		ListMap<String, UniformPath> result = new ListMap<String, UniformPath>();
		for (String key : keys) {
			String[] parts = key.split(SEPARATOR, 2);
			result.add(parts[0],
					UniformPathCompatibilityUtil.convert(parts[1]));
		}
		return result;
	}

	/**
	 * Removes the partition name prefix (partition + separator) from a key.
	 */
	public static String removePartitionPrefix(String key) {
		// Like convertKeys, this requires the separator in the key and keeps everything after its
		// first occurrence.
		return key.split(SEPARATOR, 2)[1];
	}

	/**
	 * Removes entries from this index.
	 * 
	 * @param prefix
	 *            The string for which all entries with that prefix should be
	 *            removed.
	 * @param partitions
	 *            One or more partition/epoch names for which the entry should
	 *            be removed.
	 */
	public void removeKeysStartingWith(String prefix, String... partitions)
			throws StorageException {
		for (String partition : partitions) {
			// The prefix is matched after the partition and separator, so only paths within that
			// partition are affected. Calling with no partitions removes nothing.
			store.removeByPrefix(createRawKey(partition, prefix));
		}
	}

	/**
	 * Removes entries from this index that match one of the given keys
	 * directly.
	 */
	public void removeKeys(List<String> keys) throws StorageException {
		// The keys must be complete keys made of partition, separator and path, not bare uniform
		// paths.
		store.removeWithStrings(keys);
	}

	/**
	 * Returns all keys starting with the given prefix and part of one of the
	 * given partitions
	 */
	public List<String> getKeysStartingWith(String prefix,
			List<String> partitions) throws StorageException {
		// Keys of all partitions go into one list and keep their partition prefix, so callers use
		// convertKeys or removePartitionPrefix to recover paths.
		List<String> keys = Collections
				.synchronizedList(new ArrayList<String>());
		for (String partition : partitions) {
			byte[] searchKey = MetricsIndex.createRawKey(partition, prefix);
			store.scanKeys(searchKey, new StringKeyCollectingCallback(keys));
		}
		return keys;
	}

	/**
	 * Sets the raw values. Does nothing if the mapping is empty.
	 */
	public void setRawValues(PairList<byte[], byte[]> keyValueMapping)
			throws StorageException {
		// The store is not called at all for an empty mapping.
		if (keyValueMapping.size() > 0) {
			store.put(keyValueMapping);
		}
	}
}
