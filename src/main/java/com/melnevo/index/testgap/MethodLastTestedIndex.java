package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores for each coverage partition and method (uniform path and region, see
 * {@link MethodInfoIndex#makeKeyFromPathAndRegion(String, OffsetBasedRegion)}) the timestamp at which the method was
 * last tested. With each timestamp the index stores the timestamp of the coverage processing that wrote it (0 if the
 * timestamp was inherited from predecessor methods).
 * <p>
 * Reads take the last update timestamps of the external results partitions: the test information of a partition is
 * only used while the partition exists, and entries written by a coverage processing that is newer than the
 * partition's last update are left out.
 */
@Index(name = MethodLastTestedIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class MethodLastTestedIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tga-method-last-tested";

	/** Separator of the parts of method keys (see {@link MethodInfoIndex#makeKeyFromPathAndRegion}). */
	private static final String METHOD_KEY_SEPARATOR = "#!#";

	/** Constructor. Keys are not abbreviated, as entries are read by key prefix. */
	public MethodLastTestedIndex(IStore store) {
		super(store, false);
	}

	/**
	 * Stores the given last tested timestamps, replacing existing ones.
	 *
	 * @param updateTimestamp
	 *            the timestamp of the coverage processing that determined the timestamps, or 0 if they are inherited
	 *            from predecessor methods.
	 */
	public void setLastTestedTimestamps(PairList<AccessKey, Long> lastTestedTimestamps, long updateTimestamp)
			throws StorageException {
		if (lastTestedTimestamps.isEmpty()) {
			return;
		}
		PairList<String, byte[]> entries = new PairList<>(lastTestedTimestamps.size());
		Set<String> partitions = new HashSet<>();
		for (Pair<AccessKey, Long> entry : lastTestedTimestamps) {
			entries.add(entry.getFirst().toIndexKey(), ByteArrayUtils.concat(
					ByteArrayUtils.longToByteArray(entry.getSecond()), ByteArrayUtils.longToByteArray(updateTimestamp)));
			partitions.add(entry.getFirst().partition);
		}
		store.putWithStrings(entries);
		addPartitions(partitions);
	}

	/** Removes the entries of all partitions for the methods in the files with the given uniform paths. */
	public void removeByUniformPath(Collection<String> uniformPaths) throws StorageException {
		if (uniformPaths.isEmpty()) {
			return;
		}
		for (String partition : getPartitions()) {
			for (String uniformPath : uniformPaths) {
				store.removeByPrefix(makeExactPathPrefix(partition, uniformPath));
			}
		}
	}

	/**
	 * Returns the test information stored in any partition for the methods with the given {@link MethodInfoIndex}
	 * keys.
	 */
	public List<AssociatedMethodTimestamp> getTimestampsForMethodKeys(List<String> methodKeys,
			Map<String, Long> partitionToLastUpdate) throws StorageException {
		return readEntries(getPartitions(), methodKeys, partitionToLastUpdate);
	}

	/** Returns the test information of the given partitions for the given methods (uniform paths and regions). */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathsAndRegions(List<String> partitions,
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions, Map<String, Long> partitionToLastUpdate)
			throws StorageException {
		List<String> methodKeys = new ArrayList<>(uniformPathsAndRegions.size());
		for (Pair<String, OffsetBasedRegion> pathAndRegion : uniformPathsAndRegions) {
			methodKeys.add(MethodInfoIndex.makeKeyFromPathAndRegion(pathAndRegion.getFirst(), pathAndRegion.getSecond()));
		}
		return readEntries(partitions, methodKeys, partitionToLastUpdate);
	}

	/** Returns the test information of the given partitions for all methods of the file with the given path. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPath(List<String> partitions,
			String uniformPath, Map<String, Long> partitionToLastUpdate) throws StorageException {
		return getTestInfosForPartitionsAndExactPaths(partitions, Collections.singletonList(uniformPath),
				partitionToLastUpdate);
	}

	/** Returns the test information of the given partitions for all methods of the files with the given paths. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPaths(List<String> partitions,
			List<String> uniformPaths, Map<String, Long> partitionToLastUpdate) throws StorageException {
		List<AssociatedMethodTimestamp> result = new ArrayList<>();
		for (String partition : partitions) {
			for (String uniformPath : uniformPaths) {
				scanEntries(makeExactPathPrefix(partition, uniformPath), partitionToLastUpdate, result);
			}
		}
		return result;
	}

	/**
	 * Returns the test information of the given partitions for all methods of the files whose paths start with the
	 * given prefix.
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathPrefix(List<String> partitions,
			String uniformPathPrefix, Map<String, Long> partitionToLastUpdate) throws StorageException {
		List<AssociatedMethodTimestamp> result = new ArrayList<>();
		for (String partition : partitions) {
			scanEntries(makeKey(partition, uniformPathPrefix), partitionToLastUpdate, result);
		}
		return result;
	}

	/** Returns the key prefix of the entries for the methods of the file with the given path in the partition. */
	private static String makeExactPathPrefix(String partition, String uniformPath) {
		return makeKey(partition, uniformPath + METHOD_KEY_SEPARATOR);
	}

	/** Reads the entries of the given partitions and method keys, leaving out missing and invalid ones. */
	private List<AssociatedMethodTimestamp> readEntries(List<String> partitions, List<String> methodKeys,
			Map<String, Long> partitionToLastUpdate) throws StorageException {
		List<String> keys = new ArrayList<>(partitions.size() * methodKeys.size());
		for (String partition : partitions) {
			for (String methodKey : methodKeys) {
				keys.add(makeKey(partition, methodKey));
			}
		}
		List<byte[]> values = store.getWithStrings(keys);
		List<AssociatedMethodTimestamp> result = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			addIfValid(keys.get(i), values.get(i), partitionToLastUpdate, result);
		}
		return result;
	}

	/** Reads all entries with the given key prefix, leaving out invalid ones. */
	private void scanEntries(String keyPrefix, Map<String, Long> partitionToLastUpdate,
			List<AssociatedMethodTimestamp> result) throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(keyPrefix);
		for (Pair<byte[], byte[]> entry : entries) {
			addIfValid(StringUtils.bytesToString(entry.getFirst()), entry.getSecond(), partitionToLastUpdate, result);
		}
	}

	/**
	 * Adds the entry with the given key and value to the result if the value exists and is valid with respect to the
	 * last update of its partition.
	 */
	private static void addIfValid(String key, byte[] value, Map<String, Long> partitionToLastUpdate,
			List<AssociatedMethodTimestamp> result) {
		if (value == null) {
			return;
		}
		Pair<String, String> partitionAndMethodKey = splitKey(key);
		String partition = partitionAndMethodKey.getFirst();
		long updateTimestamp = ByteArrayUtils.getLongFromByteArray(value, Long.BYTES);
		if (partitionToLastUpdate != null) {
			Long lastUpdate = partitionToLastUpdate.get(partition);
			if (lastUpdate == null || updateTimestamp > lastUpdate) {
				return;
			}
		}
		Pair<String, OffsetBasedRegion> pathAndRegion = MethodInfoIndex
				.getUniformPathAndRegion(partitionAndMethodKey.getSecond());
		result.add(new AssociatedMethodTimestamp(partition, pathAndRegion.getFirst(), pathAndRegion.getSecond(),
				ByteArrayUtils.getLongFromByteArray(value, 0)));
	}

	/** Identifies an entry of the index: a method (uniform path and region) in a coverage partition. */
	public static class AccessKey {

		/** The coverage partition. */
		private final String partition;

		/** The uniform path of the file containing the method. */
		private final String uniformPath;

		/** The region of the method. */
		private final OffsetBasedRegion region;

		/** Constructor. */
		public AccessKey(String partition, String uniformPath, OffsetBasedRegion region) {
			this.partition = partition;
			this.uniformPath = uniformPath;
			this.region = region;
		}

		/** Returns the key of the index entry. */
		private String toIndexKey() {
			return makeKey(partition, MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region));
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof AccessKey)) {
				return false;
			}
			AccessKey other = (AccessKey) obj;
			return partition.equals(other.partition) && uniformPath.equals(other.uniformPath)
					&& region.equals(other.region);
		}

		@Override
		public int hashCode() {
			return Objects.hash(partition, uniformPath, region);
		}

		@Override
		public String toString() {
			return partition + ":" + uniformPath + region;
		}
	}
}
