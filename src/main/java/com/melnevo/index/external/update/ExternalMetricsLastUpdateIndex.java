package com.melnevo.index.external.update;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.UniformPathSerializer;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An index that stores the timestamps of the last updates of every external metric for each partition.
 */
@Index(name = ExternalMetricsLastUpdateIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS}, valueClasses = Long.class)
public class ExternalMetricsLastUpdateIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-metrics-last-update";
	private final ConvenientStore store;

	/**
	 * Creates the index on top of the given store.
	 */
	public ExternalMetricsLastUpdateIndex(IStore store) {
		// All index access goes through this wrapper, whose abbreviator is also used to build
		// keys.
		this.store = new ConvenientStore(store, false);
	}

	/**
	 * Update the last update timestamp for a list of tuples consisting of a path
	 * this index should update, the partition and the metric ID corresponding to
	 * this path.
	 */
	public void setMetricInPartitionLastUpdated(
			PairList<PartitionAndPath, String> metricsForPartitionAndPath, long timestamp)
			throws StorageException {

		// get all the unique paths we want to update
		List<UniformPath> distinctPaths = metricsForPartitionAndPath.getFirstList().stream()
				.map(PartitionAndPath::toUniformPath).distinct().toList();
		// One key per distinct path, because the store holds one LastUpdateInfo for each path
		// across all partitions and metrics.
		List<byte[]> keysAsBytes = getKeysForPaths(distinctPaths);

		// for each path we want to update, load the value from the store
		List<byte @Nullable []> values = store.get(keysAsBytes);

		Map<UniformPath, byte[]> entriesByUniformPath = new HashMap<>();
		for (int i = 0; i < values.size(); i++) {
			// Paths without a stored value are left out of the map, so a fresh LastUpdateInfo is
			// created for them below.
			if (values.get(i) != null) {
				entriesByUniformPath.put(distinctPaths.get(i), values.get(i));
			}
		}

		for (Pair<PartitionAndPath, String> entry : metricsForPartitionAndPath) {
			String partition = entry.getFirst().getPartition();
			String metricId = entry.getSecond();
			UniformPath uniformPath = entry.getFirst().toUniformPath();

			// prepare object to hold update information for the path
			LastUpdateInfo lastUpdateInfo = new LastUpdateInfo();

			// Entries with the same path update the bytes written back by the previous iteration,
			// so several metrics or partitions on one path add up instead of overwriting each
			// other.
			if (entriesByUniformPath.containsKey(uniformPath)) {
				// if there is data from the store available update it with the
				// information for the new partition / metric ID
				lastUpdateInfo = org.solmerio.engine.persistence.store.util.StorageUtils
												 .deserialize(entriesByUniformPath.get(uniformPath));
			}
			// update information for the current partition / metric ID after updating the partition
			lastUpdateInfo.setLastUpdate(metricId, partition, timestamp);
			entriesByUniformPath.put(uniformPath, org.solmerio.engine.persistence.store.util.StorageUtils
					.serialize(lastUpdateInfo));
		}

		PairList<byte[], byte[]> entriesToPut = new PairList<>();
		for (Map.Entry<UniformPath, byte[]> entry : entriesByUniformPath.entrySet()) {
			// Keys are built with the same abbreviating serializer as the read keys, so writes
			// replace the entries that were read.
			entriesToPut.add(abbreviateSegments(entry.getKey()), entry.getValue());
		}
		store.put(entriesToPut);
	}

	private List<byte[]> getKeysForPaths(List<UniformPath> distinctPaths) throws StorageException {
		List<byte[]> keysAsBytes = new ArrayList<>();
		for (UniformPath path : distinctPaths) {
			byte[] bytes = abbreviateSegments(path);
			keysAsBytes.add(bytes);
		}
		return keysAsBytes;
	}

	/**
	 * Removes the stored last update data of the given metric IDs for the given
	 * partitions and paths.
	 */
	public void removeDeletedMetrics(SetMap<PartitionAndPath, String> pathToMetricIdsToDelete)
			throws StorageException {
		// An empty input returns without any store access.
		if (pathToMetricIdsToDelete.isEmpty()) {
			return;
		}

		// group all partitions by the path for which they contain deleted
		// metrics
		SetMap<UniformPath, String> pathToPartitionInInput = new SetMap<>();
		pathToMetricIdsToDelete.getKeys()
				.forEach(partitionPath -> pathToPartitionInInput.add(partitionPath.toUniformPath(), partitionPath.getPartition()));

		List<UniformPath> inputPaths = new ArrayList<>(pathToPartitionInInput.getKeys());
		List<byte[]> list = getKeysForPaths(inputPaths);
		// Results are index-aligned with inputPaths; a null means the path has no stored entry and
		// is skipped.
		List<byte @Nullable []> existingEntries = store.get(list);

		List<byte[]> keysOfEntriesToRemove = new ArrayList<>();
		// Keys are byte arrays, which compare by identity; this works only because each path gives
		// one new key.
		Map<byte[], byte[]> entriesToUpdate = new HashMap<>();
		for (int i = 0; i < inputPaths.size(); i++) {
			UniformPath inputPath = inputPaths.get(i);
			byte[] existingEntry = existingEntries.get(i);

			if (existingEntry != null) {
				LastUpdateInfo lastUpdateInfo = org.solmerio.engine.persistence.store.util.StorageUtils
												.deserialize(existingEntry);
				for (String partition : pathToPartitionInInput.getCollectionOrEmpty(inputPath)) {
					Set<String> metricIdsToDelete = pathToMetricIdsToDelete
							.getCollection(new PartitionAndPath(partition, inputPath));
					// Defensive skip when no metric IDs are listed for this exact partition and
					// path.
					if (metricIdsToDelete == null) {
						continue;
					}
					for (String metricId : metricIdsToDelete) {
						lastUpdateInfo.removeUpdate(metricId, partition);
					}
				}
				byte[] currentKey = abbreviateSegments(inputPath);
				// An entry with no remaining metric and partition combinations is removed instead
				// of stored empty.
				if (lastUpdateInfo.isEmpty()) {
					keysOfEntriesToRemove.add(currentKey);
				} else {
					entriesToUpdate.put(currentKey,
							org.solmerio.engine.persistence.store.util.StorageUtils.serialize(lastUpdateInfo));
				}
			}
		}
		if (!keysOfEntriesToRemove.isEmpty()) {
			store.remove(keysOfEntriesToRemove);
		}
		if (!entriesToUpdate.isEmpty()) {
			store.put(PairList.fromMap(entriesToUpdate));
		}
	}

	/**
	 * Removes all given list of entries from the index. If there is no entry
	 * matching one of theses objects, this is a no-op.
	 */
	public void removeEntries(List<MetricIdPathAndPartition> metricIdPathAndPartitionsToDelete)
			throws StorageException {
		SetMap<PartitionAndPath, String> entriesToDelete = new SetMap<>();
		metricIdPathAndPartitionsToDelete
				.forEach(wrapper -> entriesToDelete.add(new PartitionAndPath(wrapper.partition, wrapper.path),
						wrapper.metricId));
		removeDeletedMetrics(entriesToDelete);
	}

	/**
	 * Entry in this index that specifies the timestamp of when the given
	 * partition was last updated.
	 */
	public record PartitionUpdateEntry(String partition, long timestamp) implements Serializable {
	}

	/**
	 * A dumb wrapper argument class to bind together all information that is
	 * required to identify an entry in this index to be deleted.
	 */
	public record MetricIdPathAndPartition(String metricId, UniformPath path, String partition) {

	}

	private byte @NonNull [] abbreviateSegments(UniformPath uniformPath) throws StorageException {
		return UniformPathSerializer.segmentAbbreviatingSerializer(store.getAbbreviator().getDelegate())
				.serialize(uniformPath);
	}

	/**
	 * Returns, for each partition, the oldest last update timestamp of the given
	 * metric among all paths starting with the given prefix.
	 */
	public Set<PartitionUpdateEntry> getLastPartitionUpdates(String metricId, UniformPath prefix)
			throws StorageException {
		// A prefix scan covers every stored path under the prefix, for example all files under a
		// directory.
		PairList<byte[], byte[]> entriesStartingWith = store.getEntriesStartingWith(abbreviateSegments(prefix));
		Map<String, Long> oldestUpdateByPartition = new HashMap<>();
		for (Pair<byte[], byte[]> entry : entriesStartingWith) {
			LastUpdateInfo valuesForPath = org.solmerio.engine.persistence.store.util.StorageUtils
											   .deserialize(entry.getSecond());
			for (String partition : valuesForPath.getPartitionsForMetric(metricId)) {
				Long partitionTimestamp = valuesForPath.getTimestamp(metricId, partition);
				if (partitionTimestamp != null) {
					// Keeps the minimum per partition: timestamps 100 and 50 in the same partition
					// give 50, the oldest update.
					oldestUpdateByPartition.merge(partition, partitionTimestamp, Math::min);
				}
			}
		}
		return oldestUpdateByPartition.entrySet().stream()
				.map(entry -> new PartitionUpdateEntry(entry.getKey(), entry.getValue())).collect(Collectors.toSet());
	}

	/**
	 * A value stored at a uniform path in the index. It stores when the given
	 * metric / partition combinations were updated.
	 */
	private static class LastUpdateInfo implements Serializable {

		/** Version ID. */
		private static final long serialVersionUID = 1L;

		/**
		 * This value stored in the index. It holds partition / metric combinations
		 * and the corresponding timestamps denoting when these combinations were
		 * last updated.
		 */
		private final TwoDimHashMap<String, String, PartitionUpdateEntry> metricIdAndPartitionToEntry = new TwoDimHashMap<>();

		/** Set the timestamp for a given metric ID in a given partition. */
		private void setLastUpdate(String metricId, String partition, long timestamp) {
			// Setting an existing metric and partition again replaces its entry, so only the
			// latest timestamp is kept.
			metricIdAndPartitionToEntry.putValue(metricId, partition,
					new PartitionUpdateEntry(partition, timestamp));
		}

		/**
		 * Get the {@link PartitionUpdateEntry} for a metric ID / partition
		 * combination.
		 */
		private PartitionUpdateEntry getUpdateEntry(String metricId, String partition) {
			return metricIdAndPartitionToEntry.getValue(metricId, partition);
		}

		/** Get the timestamp for a metric ID / partition combination. */
		private @Nullable
		Long getTimestamp(String metricId, String partition) {
			PartitionUpdateEntry entry = getUpdateEntry(metricId, partition);
			if (entry != null) {
				return entry.timestamp;
			}
			return null;
		}

		private Set<String> getPartitionsForMetric(String metricId) {
			// Gives the partitions that have an entry for this metric.
			return metricIdAndPartitionToEntry.getSecondKeys(metricId);
		}

		/** Remove the entry for a certain metric ID / partition combination. */
		private void removeUpdate(String metricId, String partition) {
			metricIdAndPartitionToEntry.remove(metricId, partition);
		}

		/** Checks if this object has any relevant data. */
		private boolean isEmpty() {
			return metricIdAndPartitionToEntry.isEmpty();
		}
	}

}
