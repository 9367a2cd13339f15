package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for indexes whose entries are keyed by a partition and a uniform path. The key of an entry is the
 * partition, a separator and the path (see {@link #makeKey(String, String)}); the partitions used are recorded in the
 * store (see {@link PartitionIndexUtils}).
 */
public abstract class PartitionIndexBase extends IndexBase {

	/** Separates the partition from the path in the keys (as in {@link PartitionAndPath#keySerializer()}). */
	private static final String PARTITION_SEPARATOR = "#!#";

	/** Matches the separator of partition and path in the keys (see {@link #makeKey(String, String)}). */
	public static final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(PARTITION_SEPARATOR));

	/** Constructor; keys are abbreviated if the store supports it. */
	protected PartitionIndexBase(IStore store) {
		super(store);
	}

	/** Constructor. */
	protected PartitionIndexBase(IStore store, boolean autoAbbreviate) {
		super(store, autoAbbreviate);
	}

	/** Returns the key of the entry for the given partition and path. */
	public static String makeKey(String partition, String uniformPath) {
		return partition + PARTITION_SEPARATOR + uniformPath;
	}

	/** Returns the key of the entry for the given partition and path. */
	public static String makeKey(String partition, UniformPath uniformPath) {
		return makeKey(partition, uniformPath.toString());
	}

	/** Returns the keys of the entries for the given partition and paths. */
	protected static List<String> makeKeys(String partition, List<String> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		return keys;
	}

	/** Returns the keys of the entries for the given partition and paths. */
	protected static List<String> makeKeysForUniformPaths(String partition, List<UniformPath> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		return keys;
	}

	/** Returns the (not abbreviated) key prefix of all entries of the given partition. */
	protected static byte[] makePartitionKeyPrefix(String partition) {
		return StringUtils.stringToBytes(makeKey(partition, ""));
	}

	/**
	 * Returns the given keys of the store that are keys of entries (made by {@link #makeKey(String, String)}), leaving
	 * out other keys such as the record of the used partitions.
	 */
	public static List<String> filterKeys(Collection<String> keys) {
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			if (key.contains(PARTITION_SEPARATOR)) {
				result.add(key);
			}
		}
		return result;
	}

	/** Splits a key made by {@link #makeKey(String, String)} into the partition and the path. */
	protected static Pair<String, UniformPath> splitKeyAsUniformPath(String key) {
		int separatorIndex = key.indexOf(PARTITION_SEPARATOR);
		if (separatorIndex < 0) {
			throw new IllegalArgumentException("Not a partition key: " + key);
		}
		return Pair.createPair(key.substring(0, separatorIndex),
				UniformPath.parse(key.substring(separatorIndex + PARTITION_SEPARATOR.length())));
	}

	/** Splits a key made by {@link #makeKey(String, String)} into the partition and the path. */
	public static Pair<String, String> splitKey(String key) {
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException("Not a partition key: " + key);
		}
		return Pair.createPair(parts[0], parts[1]);
	}

	/**
	 * Splits the given keys made by {@link #makeKey(String, String)} into their paths grouped by partition, leaving out
	 * other keys (see {@link #filterKeys(Collection)}).
	 */
	public static ListMap<String, String> splitKeys(Collection<String> keys) {
		ListMap<String, String> pathsByPartition = new ListMap<>();
		for (String key : filterKeys(keys)) {
			Pair<String, String> partitionAndPath = splitKey(key);
			pathsByPartition.add(partitionAndPath.getFirst(), partitionAndPath.getSecond());
		}
		return pathsByPartition;
	}

	/** Same as {@link #splitKeys(Collection)}, with the paths as {@link UniformPath}s. */
	public static ListMap<String, UniformPath> splitKeysAsUniformPaths(Collection<String> keys) {
		ListMap<String, UniformPath> pathsByPartition = new ListMap<>();
		for (String key : filterKeys(keys)) {
			Pair<String, UniformPath> partitionAndPath = splitKeyAsUniformPath(key);
			pathsByPartition.add(partitionAndPath.getFirst(), partitionAndPath.getSecond());
		}
		return pathsByPartition;
	}

	/** Returns the paths of the given keys made by {@link #makeKey(String, String)}, leaving out other keys. */
	public static List<String> getUniformPaths(Collection<String> keys) {
		return splitKeys(keys).getValues();
	}

	/** Returns the partitions and paths of the given keys made by {@link #makeKey(String, String)}. */
	public static List<PartitionAndPath> getPartitionAndPaths(Collection<String> keys) {
		List<PartitionAndPath> result = new ArrayList<>();
		for (String key : filterKeys(keys)) {
			result.add(new PartitionAndPath(splitKey(key)));
		}
		return result;
	}

	/** Records the given partition as used. */
	public void addPartition(String partition) throws StorageException {
		addPartitions(Set.of(partition));
	}

	/** Records the given partitions as used. */
	public void addPartitions(Set<String> partitions) throws StorageException {
		PartitionIndexUtils.addStoredPartitions(store, partitions);
	}

	/** Returns the partitions used in this index. */
	public List<String> getPartitions() throws StorageException {
		return PartitionIndexUtils.getStoredPartitions(store);
	}
}
