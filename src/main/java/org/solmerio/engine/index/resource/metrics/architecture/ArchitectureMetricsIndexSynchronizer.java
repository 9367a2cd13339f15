package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Synchronizes architecture metrics into the metrics index. */
@ASolmeRioProcessor(description = "Synchronizes architecture metrics into the metrics index.")
public class ArchitectureMetricsIndexSynchronizer extends
		SolmeRioProcessorBase {

	/**
	 * Buffered key/value pairs are flushed once their count exceeds this size, which bounds memory
	 * during large updates.
	 */
	private static final int METRICS_COPY_BATCH_SIZE = 1000;

	/**
	 * Holds only partitions of index metric sources; its positions match
	 * metricPartitionDefaultValues one to one.
	 */
	private final List<String> metricPartitionNames = new ArrayList<>();

	private final List<byte[]> metricPartitionDefaultValues = new ArrayList<>();

	/** Reference to the metric index */
	private MetricsIndex metricsIndex;

	/** Tracked changes in the metrics index */
	private KeyDelta metricsDelta;

	/** Reference to the metric schema index */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index", description = "The metric schema index.")
	public MetricSchemaIndex metricSchemaIndex;

	/** Reference to the architecture metrics index. */
	@ASolmeRioFieldParameter(parameter = "architecture-metrics", attribute = "rw-index", description = "The index to store the metrics in.")
	public MetricsIndex architectureMetricsIndex;

	/** Reference to the metric to arch mapping index. */
	private MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsIndex;

	/**
	 * Tracked changes in the {@link MetricsToArchitectureMetricsMappingIndex}.
	 */
	private KeyDelta metricsToArchitectureMetricsDelta;

	/** Sets the metrics index. */
	@ASolmeRioParameter(name = "metrics", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the metrics that are to be synchronized.")
	public void setMetricsIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the metrics.") MetricsIndex metricsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the metrics index.") KeyDelta metricsDelta) {

		this.metricsIndex = metricsIndex;
		this.metricsDelta = metricsDelta;
	}

	/** Sets the mapping index. */
	@ASolmeRioParameter(name = "metric-to-arch-mapping", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the metrics that are to be synchronized.")
	public void setMetricToArchitectureMetricsIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the metrics.") MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the metrics index.") KeyDelta metricsDelta) {

		this.metricsToArchitectureMetricsIndex = metricsToArchitectureMetricsIndex;
		this.metricsToArchitectureMetricsDelta = metricsDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {
		// Partition lists must be filled first, since every removal and update below iterates over
		// them.
		fillPartitionDataLists();
		// Deletions run before updateEntries so that re-added entries in the same run are written
		// after the removal and survive.
		if (!metricsToArchitectureMetricsDelta.getDeletedKeys().isEmpty()) {
			removeDeletedArchitecturePathMetrics();
		}
		if (!metricsDelta.getDeletedKeys().isEmpty()) {
			// this contains all metric mappings affected by the metrics
			// deletions
			removeOutdatedEntries(new ArrayList<>(stripPrefixesAndMakeDistinct(
					metricsDelta.getDeletedKeysAsStrings())));
		}
		updateEntries();
		return null;
	}

	/** Fills list with partition names and their default values. */
	private void fillPartitionDataLists() throws StorageException {

		// get all partition names and default values
		List<IMetricSource> metricSources = metricSchemaIndex.getMetricSources();
		// Schema entry i belongs to metric source i, so the loop index addresses both lists.
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
		for (int i = 0; i < metricSources.size(); i++) {
			if (metricSources.get(i) instanceof IndexMetricSource) {
				metricPartitionNames
						.add(((IndexMetricSource) metricSources.get(i))
								.getMetricPartition());
				// Default values are serialized once per partition and reused wherever a key has
				// no stored metric.
				byte[] defaultValue = StorageUtils
						.serializeCompactObject(schema.getEntry(i)
								.getValueType().getDefaultValue());
				metricPartitionDefaultValues.add(defaultValue);
			}
		}

	}

	/** Removes metrics of deleted architecture components. */
	private void removeDeletedArchitecturePathMetrics()
			throws StorageException {
		// Only architecture-side mapping keys are kept; the part before the separator is the
		// architecture path, with the no-mapping marker turned into a component directory.
		List<String> architecturePathsToDelete = CollectionUtils
				.filterAndMap(
						metricsToArchitectureMetricsDelta
								.getDeletedKeysAsStrings(),
						ArchitectureMetricsUtils::isArchitectureArtifactPath,
						key -> stripNoMappingSuffix(MetricsToArchitectureMetricsMappingIndex
								.splitMapping(key)[0]));
		architectureMetricsIndex.removeEntries(architecturePathsToDelete,
				metricPartitionNames);
	}

	/**
	 * Removes outdated entries that are generated by the metrics deletions. A
	 * metric deletion may affect additional entries that were mapped using the
	 * deleted metrics.
	 */
	private void removeOutdatedEntries(List<String> deletedMetricKeys)
			throws StorageException {
		// Mappings keyed by a deleted metric path name the architecture paths that carried its
		// values; those are removed across all partitions.
		List<String> mappingKeys = metricsToArchitectureMetricsIndex
				.getMappingsStartingWith(deletedMetricKeys);
		List<String> architecturePaths = CollectionUtils.map(mappingKeys,
				key -> MetricsToArchitectureMetricsMappingIndex.splitMapping(key)[1]);
		architectureMetricsIndex.removeEntries(architecturePaths,
				metricPartitionNames);
	}

	/**
	 * Updates the entries in the architecture metrics index based on the
	 * changes in the metric index and the metrics to arch mapping index.
	 */
	private void updateEntries() throws StorageException {
		// combine changes in the metrics index and the mapping index
		Set<String> addedOrChangedKeys = stripPrefixesAndMakeDistinct(
				new ArrayList<>(
						metricsDelta.getAddedOrChangedKeysAsStrings()));
		// Changed mappings contribute their source metric path, so values are recopied when only
		// the mapping changed.
		List<String> architectureMetricPaths = CollectionUtils
				.filterAndMap(
						metricsToArchitectureMetricsDelta
								.getAddedOrChangedKeysAsStrings(),
						ArchitectureMetricsUtils::isArchitectureArtifactPath,
						this::extractMetricPath);
		addedOrChangedKeys.addAll(architectureMetricPaths);
		// The list fixes one order for keys, so key index k means the same key in metrics,
		// mappings and the loops below.
		List<String> changedKeys = new ArrayList<>(addedOrChangedKeys);

		// get required data
		List<byte[]> metrics = getMetricValues(changedKeys);
		List<List<String>> mappings = getMappingForKeys(changedKeys);

		PairList<byte[], byte[]> values = new PairList<>();

		// iterate over all metric partitions
		for (int partitionIndex = 0; partitionIndex < metricPartitionNames
				.size(); partitionIndex++) {
			String partition = metricPartitionNames.get(partitionIndex);
			// iterate over all changed keys
			for (int keyIndex = 0; keyIndex < changedKeys
					.size(); keyIndex++) {
				// getMappingForKeys always adds a list, possibly empty, so this null check never
				// skips a key.
				List<String> mappedPaths = mappings.get(keyIndex);
				// there is nothing to do if no mappings are present
				if (mappedPaths != null) {
					// include default values for entries
					byte[] rawMetricValue = getRawMetricValue(changedKeys,
							metrics, partitionIndex, keyIndex);
					// convert the combined topLevelKey to architecture path key
					// and include in values
					mappedPaths.stream().map(this::stripNoMappingSuffix)
							.forEach(path -> values.add(
									MetricsIndex.createRawKey(partition, path),
									rawMetricValue));
				}
			}
			// Checked once per partition, so a single batch can grow well past the limit within
			// one partition.
			writeMappingToStoreIfNecessary(values, false);
		}
		// The final forced write flushes whatever remains, and also runs on an empty list.
		writeMappingToStoreIfNecessary(values, true);
	}

	/* Writes values into store if necessary */
	private void writeMappingToStoreIfNecessary(
			PairList<byte[], byte[]> keyValueMapping, boolean forceWrite)
			throws StorageException {
		// Strictly greater, so a batch of exactly 1000 pairs waits for the next call.
		if (forceWrite || keyValueMapping.size() > METRICS_COPY_BATCH_SIZE) {
			architectureMetricsIndex.setRawValues(keyValueMapping);
			keyValueMapping.clear();
		}
	}

	/* Extracts the uniform path of the metric source from the key. */
	private String extractMetricPath(String key) {
		// splitMapping part 0 is the key's first path; for architecture keys the architecture
		// prefix is removed to get the source path.
		return ArchitectureMetricsUtils.removeArchitecturePathPrefix(
				MetricsToArchitectureMetricsMappingIndex.splitMapping(key)[0]);
	}

	/* Removes the suffix that signals that there is no mapped path for key. */
	private String stripNoMappingSuffix(String path) {
		// Keys carrying the marker are cut at the component-to-file separator and returned as a
		// directory, e.g. "X/-src-/--NO_MAPPING--" becomes "X/".
		if (path.contains(MetricsToArchitectureMetricsMappingIndex.NO_MAPPINGS)) {
			return path.split(
					ArchitectureMetricsUtils.COMPONENT_TO_FILE_SEPARATOR)[0]
					+ "/";
		}
		return path;
	}

	/**
	 * Converts keys by removing the partition prefix and then removes
	 * duplicates.
	 */
	private static Set<String> stripPrefixesAndMakeDistinct(List<String> keys) {
		return new HashSet<>(
				CollectionUtils.map(keys, MetricsIndex::removePartitionPrefix));
	}

	/* Returns a list of metric values for the combination of topLevelKeys and metrics */
	private List<byte[]> getMetricValues(List<String> addedOrChangedKeys)
			throws StorageException {
		// Request order is partition-major: all keys for partition 0, then all for partition 1;
		// getRawMetricValue relies on this.
		PairList<String, String> partitionAndPaths = new PairList<>();
		for (String partition : metricPartitionNames) {
			for (String key : addedOrChangedKeys) {
				partitionAndPaths.add(partition, key);
			}
		}
		return metricsIndex.getRawValues(partitionAndPaths);
	}

	/**
	 * Returns, for each of the given metric keys, the list of paths it is
	 * mapped to in the metricsToArchitectureMetricsIndex. Each key can map to
	 * multiple paths, so all mappings starting with the key are searched.
	 */
	private List<List<String>> getMappingForKeys(List<String> metricKeys)
			throws StorageException {
		List<List<String>> mapping = new ArrayList<>();
		for (String key : metricKeys) {
			List<String> combinedKeys = metricsToArchitectureMetricsIndex
					.getMappingsStartingWith(key);
			mapping.add(CollectionUtils.map(combinedKeys,
					combinedKey -> MetricsToArchitectureMetricsMappingIndex
							.splitMapping(combinedKey)[1]));
		}
		return mapping;
	}

	/**
	 * Returns the raw metric value for the given partition index, key index if
	 * found. Otherwise the default value for that partition is returned.
	 */
	private byte[] getRawMetricValue(List<String> changedKeys,
			List<byte[]> metrics, int partitionIndex, int keyIndex) {
		// Index matches the partition-major layout: with 3 keys, partition 1, key 2 is at 1*3+2 =
		// 5.
		byte[] metric = metrics.get(partitionIndex * changedKeys.size()
				+ keyIndex);
		// A missing value falls back to the partition default, so mapped paths still get an entry
		// for that partition.
		if (metric == null) {
			return metricPartitionDefaultValues.get(partitionIndex);
		}
		return metric;
	}

}
