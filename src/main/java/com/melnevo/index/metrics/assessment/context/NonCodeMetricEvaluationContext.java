/*
 * When a baseline is set, this context returns an empty value for non-code metric thresholds whose
 * partition data cannot be compared fairly between the baseline and the current commit. Both value
 * getters first call canComputeMetricValue. For non-code thresholds, that method resolves the
 * metric's partition id through the retrieval strategy's directory schema and the process metric
 * schema index. It then looks up the partition update type in a bounded cache keyed by that id and
 * the threshold sub path. On a cache miss, PartitionUpdateType compares the inherited baseline and
 * current history access options.
 */
package com.melnevo.index.metrics.assessment.context;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import com.melnevo.index.resource.retrieval_strategy.NonCodeMetricRetrievalStrategy;

import java.util.Optional;
import java.util.concurrent.CompletionException;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Metric evaluation context for non-code metrics. */
public class NonCodeMetricEvaluationContext extends MetricEvaluationContext {

	/**
	 * Caffeine evicts entries once more than this many id and sub path pairs are cached.
	 */
	private static final int MAX_UPDATE_TYPE_CACHE_ENTRIES = 20_000;

	/** Caches the partition update type for every metric id and threshold sub path. */
	private final LoadingCache<MetricIdAndThresholdSubPath, PartitionUpdateType> partitionUpdateTypeCache = Caffeine.newBuilder()
			.maximumSize(MAX_UPDATE_TYPE_CACHE_ENTRIES)
			.build(this::computePartitionUpdateType);

	/**
	 * Used both to open the metric schema index and to compare partition updates between commits.
	 */
	private final ProjectStorageSystem projectStorageSystem;

	public NonCodeMetricEvaluationContext(String uniformPath,
										  MetricDataRetrieverFactory metricDataRetrieverFactory,
										  ProjectStorageSystem projectStorageSystem) {
		super(uniformPath, metricDataRetrieverFactory);
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	public Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		// An empty result means "not comparable" rather than an error, so callers cannot tell it
		// apart from a missing value.
		if (canComputeMetricValue(threshold)) {
			return super.getMetricValueAtCurrentHistoryAccessOption(threshold);
		}
		return Optional.empty();
	}

	@Override
	public Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		if (canComputeMetricValue(threshold)) {
			return super.getMetricValueAtBaselineHistoryAccessOption(threshold);
		}
		return Optional.empty();
	}

	/**
	 * Returns whether the metric value of the threshold can be computed. The partition update check is only done if a
	 * baseline is set and the threshold is for non-code metrics. In that case, the value cannot be computed if there
	 * were no partition updates or the branch head data is outdated.
	 */
	private boolean canComputeMetricValue(EvaluatedMetricThreshold threshold) throws StorageException {
		// Without a baseline there is nothing to compare against, so every threshold is
		// computable.
		if (baselineHistoryAccessOption == null) {
			return true;
		}

		// Only non-code metrics have partitions, so thresholds from other schema sources skip the
		// update check.
		if (threshold.getMetricSchemaSource() != EMetricSchemaSource.NON_CODE_METRICS) {
			return true;
		}

		PartitionUpdateType partitionUpdateType = getPartitionUpdateType(getMetricId(threshold),
				threshold.getSubPathUniformPath());
		// BASELINE_INCOMPLETE and BOTH_COMPLETE both allow computation; only the two types that
		// mean missing or stale data block it.
		return partitionUpdateType != PartitionUpdateType.BRANCH_HEAD_OUTDATED
				&& partitionUpdateType != PartitionUpdateType.NO_UPDATES;
	}

	private PartitionUpdateType getPartitionUpdateType(String metricId, UniformPath thresholdSubPath)
			throws StorageException {
		try {
			// Caffeine's loader can only throw unchecked exceptions, so the StorageException from
			// computePartitionUpdateType arrives here wrapped.
			return partitionUpdateTypeCache.get(new MetricIdAndThresholdSubPath(metricId, thresholdSubPath));
		} catch (CompletionException completionException) {
			throw unwrapStorageException(completionException);
		}
	}

	private static StorageException unwrapStorageException(CompletionException completionException) {
		// The cache wraps the storage exception thrown by #computePartitionUpdateType in a completion exception
		if (completionException.getCause() instanceof StorageException) {
			return (StorageException) completionException.getCause();
		}
		// Any other cause is wrapped, so callers only ever have to handle StorageException.
		return new StorageException("Unexpected exception while computing partition update type", completionException);
	}

	private PartitionUpdateType computePartitionUpdateType(MetricIdAndThresholdSubPath metricIdAndThresholdSubPath)
			throws StorageException {
		// Loads only run after canComputeMetricValue has confirmed a baseline, so this assertion
		// documents that required call order.
		CCSMAssert.isNotNull(baselineHistoryAccessOption, "Expected baselineHistoryAccessOption to be set");
		return PartitionUpdateType.computePartitionUpdateType(projectStorageSystem, baselineHistoryAccessOption,
				currentHistoryAccessOption, metricIdAndThresholdSubPath.metricId, metricIdAndThresholdSubPath.thresholdSubPath);
	}

	private String getMetricId(EvaluatedMetricThreshold threshold) throws StorageException {
		NonCodeMetricRetrievalStrategy nonCodeMetricRetrievalStrategy = (NonCodeMetricRetrievalStrategy) metricDataRetrieverFactory
				.get(EMetricSchemaSource.NON_CODE_METRICS).getMetricRetrievalStrategy();

		MetricDirectorySchema metricDirectorySchema = nonCodeMetricRetrievalStrategy.getMetricDirectorySchema();
		// The position of the metric name in the directory schema selects the matching source in
		// the schema index below.
		int metricValuePosition = metricDirectorySchema.getValuePosition(threshold.getMetricName());

		MetricSchemaIndex metricSchemaIndex = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
				"process-metric-schema", HistoryAccessOption.readHeadUnbranched());
		IndexMetricSource metricSource = metricSchemaIndex.getMetricSources().get(metricValuePosition);
		// The partition name serves as the metric id when looking up last partition updates.
		return metricSource.getMetricPartition();
	}

	/** Cache key consisting of a metric id and a threshold sub path. */
	private record MetricIdAndThresholdSubPath(String metricId, UniformPath thresholdSubPath) {
	}
}
