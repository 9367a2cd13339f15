/*
 * Fills in default values for external metrics that are active in the project's analysis profile,
 * for files added or changed in the current content delta. process reads the project configuration
 * from the meta index and intersects the metric IDs of the custom external metric definitions with
 * the quality-indicator group options set to "true". It then maps each active metric's metric
 * partition to the default of its value type and removes the entries of deleted files from those
 * partitions. updateMetrics then writes the default for each (partition, path) pair that has no
 * value yet, so values already present are left as they are.
 */
package com.melnevo.index.external.metrics;

import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A synchronizer that makes sure the values for external metrics are updated correctly.
 */
@ASolmeRioProcessor(description = "A synchronizer that makes sure the values for external metrics are updated correctly.")
public class ExternalMetricsSynchronizer extends ContentIndexInputProcessorBase {

	/** The metrics index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index.", optional = false)
	public MetricsIndex metricsIndex;

	/** The metric schema index, holding the metric sources and schema of the metrics index. */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index", description = "The metric schema index.", optional = false)
	public MetricSchemaIndex metricSchemaIndex;

	/** The meta index */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index", description = "The meta index", optional = false)
	public MetaIndex metaIndex;

	@Override
	public Object process() throws SolmeRioException {
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile profile = projectConfiguration.getEmbeddedProfile();

		// Only metrics defined in CustomExternalMetricsConfiguration count as external; other
		// profile options are ignored.
		Set<String> globallyAvailableExternalMetricIds = new HashSet<>(
				CollectionUtils.map(Arrays.asList(CustomExternalMetricsConfiguration.getCustomExternalMetrics()),
						definition -> definition.getMetricId()));

		Set<String> activeExternalMetricIds = new HashSet<>();
		// Collects the union over all quality indicators, so a metric switched on in any one of
		// them counts as active.
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			activeExternalMetricIds.addAll(collectActiveExternalMetrics(qualityIndicator, globallyAvailableExternalMetricIds));
		}

		Map<String, Serializable> partitionToDefaultMapping = getPartitionToDefaultMapping(activeExternalMetricIds);

		// Deletion is limited to the partitions of active external metrics; other partitions are
		// not touched here.
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), partitionToDefaultMapping.keySet());

		// check whether default value is set on added files
		List<String> changedFiles = contentDelta.getAddedOrChangedKeysAsStrings();
		// Each pair holds a partition first and a path second, and updateMetrics reads the pairs
		// in that order.
		PairList<String, String> partitionAndPaths = MetricsIndex
				.buildPartitionAndPathList(new ArrayList<>(partitionToDefaultMapping.keySet()), changedFiles);

		updateMetrics(partitionToDefaultMapping, partitionAndPaths);

		return null;
	}

	/** Sets the correct metric values for the given partition and paths. */
	protected void updateMetrics(Map<String, Serializable> partitionToDefaultMapping,
			PairList<String, String> partitionAndPaths) throws StorageException {
		// values lines up with partitionAndPaths by index, so value i belongs to pair i.
		List<Object> values = metricsIndex.getValues(partitionAndPaths);

		Map<String, PairList<String, Serializable>> correctedValues = new HashMap<>();

		for (int i = 0; i < values.size(); i++) {
			Object originalValue = values.get(i);
			// Only missing values are replaced; a stored value, even one equal to the default, is
			// kept.
			if (originalValue == null) {
				String partitionName = partitionAndPaths.getFirst(i);
				// Corrections are grouped by partition so setValues runs once per partition.
				PairList<String, Serializable> newValues = correctedValues.computeIfAbsent(partitionName,
						x -> new PairList<>());
				newValues.add(partitionAndPaths.getSecond(i), partitionToDefaultMapping.get(partitionName));
			}
		}

		for (String partition : correctedValues.keySet()) {
			metricsIndex.setValues(correctedValues.get(partition), partition);
		}
	}

	/** Constructs the mapping from partition to the correct default value. */
	private Map<String, Serializable> getPartitionToDefaultMapping(Set<String> metricNames) throws StorageException {
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		// Sources and schema entries are paired by index: source i is taken to belong to entry i,
		// and each matched source must be an IndexMetricSource, or the cast fails.
		UnmodifiableList<MetricDirectorySchemaEntry> entries = metricSchemaIndex.getSchema(false).getEntries();
		Map<String, Serializable> partitionToDefaultMap = new HashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			if (metricNames.contains(entries.get(i).getName())) {
				IndexMetricSource indexMetricSource = (IndexMetricSource) sources.get(i);
				partitionToDefaultMap.put(indexMetricSource.getMetricPartition(),
						(Serializable) entries.get(i).getValueType().getDefaultValue());
			}
		}
		return partitionToDefaultMap;
	}

	/**
	 * Collects all metrics that are both global and active for the given quality
	 * indicator.
	 */
	private static Set<String> collectActiveExternalMetrics(QualityIndicator qualityIndicator,
			Set<String> globallyAvailableExternalMetricIds) {
		Set<String> activeMetricNames = new HashSet<>();
		for (AnalysisGroup group : qualityIndicator.getGroups()) {
			for (String metricName : group.getOptionNames()) {
				if (globallyAvailableExternalMetricIds.contains(metricName)
						&& group.getOptionValue(metricName).equals("true")) {
					activeMetricNames.add(metricName);
				}
			}
		}
		return activeMetricNames;
	}
}
