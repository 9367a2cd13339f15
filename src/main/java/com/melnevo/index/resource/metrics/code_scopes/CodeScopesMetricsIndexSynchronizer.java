/*
 * Mirrors metric values of paths that have a code scope into the code scopes metrics index, keyed
 * by the code scope form of each path. execute turns the metrics delta into added-or-changed and
 * deleted uniform paths and reads the partitions from the metric schema once. It then writes
 * values for the changed paths and removes entries for the deleted ones, each across those
 * partitions. For deletions the keys are rebuilt from the previous revision's mapping, so each key
 * matches the code scope the path was stored under.
 */
package com.melnevo.index.resource.metrics.code_scopes;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import com.melnevo.index.resource.CodeScopesMappingIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Copies metrics of paths that are mapped to code scopes from the metrics index into the code scopes metrics index,
 * using the code scope paths as keys. Entries of deleted paths are removed again.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CodeScopesMetricsIndexSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "metrics")
	private MetricsIndex metricsIndex;
	@DeltaSource(value = MetricsIndex.class, indexName = "metrics")
	private KeyDelta metricsDelta;
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "code-scopes-metrics")
	private MetricsIndex codeScopesMetricsIndex;
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "code-scopes-mapping")
	private CodeScopesMappingIndex codeScopesMappingIndex;
	/**
	 * This mapping is as of the previous revision and is used only for deleted paths.
	 */
	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "code-scopes-mapping")
	private CodeScopesMappingIndex previousCodeScopesMappingIndex;

	public void execute() throws Exception {
		// Raw delta keys are resolved to index paths and then converted to UniformPath; either
		// list may be empty, which the handlers treat as no work.
		List<UniformPath> addedOrChangedPaths = UniformPathCompatibilityUtil.convertCollection(
				this.metricsIndex.rawIndexKeysToUniformPaths(this.metricsDelta.getAddedOrChangedKeysAsBytes()));
		List<UniformPath> deletedPaths = UniformPathCompatibilityUtil.convertCollection(
				this.metricsIndex.rawIndexKeysToUniformPaths(this.metricsDelta.getDeletedKeysAsBytes()));

		// Partitions are read once and shared by both handlers, so writes and removals cover the
		// same metric sources.
		List<String> partitions = getPartitions();
		handleAddedOrChangedKeys(addedOrChangedPaths, partitions);
		handleDeletedKeys(deletedPaths, partitions);
	}

	private void handleAddedOrChangedKeys(List<UniformPath> addedOrChangedPaths, List<String> partitions) throws StorageException {
		if (addedOrChangedPaths.isEmpty()) {
			return;
		}

		// Only the keys of the returned map are looked up below, so a changed path that is absent
		// from it gets no value written.
		Map<UniformPath, CodeScopeName> mappings = this.codeScopesMappingIndex.getMappings(addedOrChangedPaths);
		for (String partition : partitions) {
			var valuesToWrite = getValuesToWrite(mappings, partition);
			// A partition with no values for these paths gets no write call.
			if (!valuesToWrite.isEmpty()) {
				this.codeScopesMetricsIndex.setMetricValues(valuesToWrite, partition);
			}
		}
	}

	private PairList<String, Serializable> getValuesToWrite(Map<UniformPath, CodeScopeName> uniformPathsWithCodeScope,
			String partition) throws StorageException {
		PairList<String, Serializable> valuesToWrite = new PairList<>();
		Map<UniformPath, Object> metricValues = this.metricsIndex.getMetricValues(partition,
				uniformPathsWithCodeScope.keySet());
		for (var entry : metricValues.entrySet()) {
			UniformPath uniformPath = entry.getKey();

			// The string form of the code-scope path is the key in the code scopes index;
			// handleDeletedKeys builds its keys the same way, and the two must stay in step for
			// removals to hit written entries.
			UniformPath transformedPath = uniformPath.asCodeScopePath(uniformPathsWithCodeScope.get(uniformPath));
			// The cast throws ClassCastException if a stored metric value is not Serializable.
			valuesToWrite.add(transformedPath.toStringAsMigrationFrontier(), (Serializable) entry.getValue());
		}
		return valuesToWrite;
	}

	private void handleDeletedKeys(List<UniformPath> deletedPaths, List<String> partitions) throws StorageException {
		if (deletedPaths.isEmpty()) {
			return;
		}

		Map<UniformPath, CodeScopeName> previousCodeScopeMappings =
				this.previousCodeScopesMappingIndex.getMappings(deletedPaths);

		List<String> keysToDelete = previousCodeScopeMappings.entrySet().stream()
				.map((entry) -> entry.getKey().asCodeScopePath(entry.getValue()))
				.map(UniformPath::toStringAsMigrationFrontier)
				.collect(Collectors.toList());

		// All keys are removed in one call that is given the full list of partitions.
		codeScopesMetricsIndex.removeEntries(keysToDelete, partitions);
	}

	/**
	 * Returns the partitions (metric sources) to write metrics to. This resolves the partitions of the index metric
	 * sources from the metric schema.
	 */
	private List<String> getPartitions() throws StorageException {
		List<String> partitions = new ArrayList<>();
		List<IMetricSource> metricSources = metricSchemaIndex.getMetricSources();
		for (IMetricSource metricSource : metricSources) {
			// Only index metric sources add a partition and other source types are skipped; with
			// no such source, the list is empty and handleAddedOrChangedKeys writes nothing.
			if (metricSource instanceof IndexMetricSource indexMetricSource) {
				partitions.add(indexMetricSource.getMetricPartition());
			}
		}
		return partitions;
	}
}
