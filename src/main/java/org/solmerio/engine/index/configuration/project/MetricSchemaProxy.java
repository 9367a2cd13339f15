package org.solmerio.engine.index.configuration.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.assessment.AssessedRange;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.resource.metrics.CounterSetKeyCountMetricSource;
import org.solmerio.engine.index.resource.metrics.CounterSetValueCountMetricSource;
import org.solmerio.engine.index.resource.metrics.DivisionMetricSource;
import org.solmerio.engine.index.resource.metrics.DoubleAssessorMetricSource;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.NormalizationMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Collects the metric schema and metric sources of a project and persists them
 * to the metric schema index.
 * 
 * Metrics are registered by name and get auto-incremented keys. Metric sources
 * computed from other metrics can refer to these metrics by name.
 */
public class MetricSchemaProxy {

	/** Project identifier. */
	private final String projectId;

	/** The schema of the metrics to be persisted when the project is done. */
	private final MetricDirectorySchema metricDirectorySchema = new MetricDirectorySchema();

	/** The metric sources. */
	private final List<IMetricSource> metricSources = new ArrayList<>();

	/** Mapping between metric names and their metric keys. */
	private final Map<String, Integer> metricNameToIndex = new HashMap<>();

	/** Constructor. */
	MetricSchemaProxy(String projectId) {
		this.projectId = projectId;
	}

	/** Adds a numeric metric whose values are read from the index. */
	public void addNumericMetric(String name, String displayName, String displayDescription,
			MetricDirectorySchemaEntry.EAggregation defaultAggregation, EMetricProperty... metricProperties) throws ProjectConfigurationException {
		addMetric(name, createMetricIndexSource(name), displayName, displayDescription,
				EMetricValueType.NUMERIC, defaultAggregation, metricProperties);
	}

	/**
	 * Adds the given metric source to the metric schema index and link the metric
	 * source to a directory schema entry.
	 */
	public void addMetric(String metricName, IMetricSource metricSource, String displayName, String displayDescription,
			EMetricValueType metricValueType, MetricDirectorySchemaEntry.EAggregation defaultAggregation, EMetricProperty... metricProperties) throws ProjectConfigurationException {

		// Both checks run before any state changes, so a rejected metric leaves the proxy
		// untouched.
		if (metricNameToIndex.containsKey(metricName)) {
			throw new ProjectConfigurationException(
					"Metric name " + metricName + " already used in project " + projectId);
		}

		if (!metricValueType.supportsAggregation(defaultAggregation)) {
			throw new ProjectConfigurationException("Metric name " + metricName + " of type " + metricValueType
					+ " does not support " + defaultAggregation + " aggregation in project " + projectId);
		}

		// The key is the number of sources added so far, so metrics get keys 0, 1, 2, … in
		// registration order. Schema entries are added in the same order.
		int metricOffset = metricSources.size();
		// The name and its schema entry are recorded before init, so the schema handed to init
		// already contains this metric's entry.
		metricNameToIndex.put(metricName, metricOffset);

		// The set is built with noneOf plus addAll because EnumSet.copyOf throws on an empty
		// collection. Calling without properties yields an empty set.
		EnumSet<EMetricProperty> properties = EnumSet.noneOf(EMetricProperty.class);
		properties.addAll(Arrays.asList(metricProperties));

		metricDirectorySchema.addEntry(new MetricDirectorySchemaEntry(displayName, displayDescription,
				defaultAggregation, metricValueType, properties));

		try {
			metricSource.init(metricOffset, metricDirectorySchema);
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
		// The source is appended only after init succeeded.
		metricSources.add(metricSource);
	}

	/** Factory method for index metric source. */
	public IMetricSource createMetricIndexSource(String metricName) {
		return new IndexMetricSource(metricName);
	}

	/** Factory method for division metric source. */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName)
			throws ProjectConfigurationException {
		// With a zero denominator the result is 0.0.
		return createDivisionMetricSource(numeratorName, denominatorName, 0.0);
	}

	/** Factory method for division metric source. */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName,
			double defaultValueIfDenominatorZero) throws ProjectConfigurationException {
		// Derived sources may refer only to metrics added earlier, so the order of addMetric calls
		// matters. The checks make sure the map lookups below find a key.
		checkMetricName(numeratorName);
		checkMetricName(denominatorName);
		return new DivisionMetricSource(metricNameToIndex.get(numeratorName), metricNameToIndex.get(denominatorName),
				defaultValueIfDenominatorZero);
	}

	/** Factory method for normalization metric source. */
	public IMetricSource createNormalizationMetricSource(String metricName, double normalizationFactor)
			throws ProjectConfigurationException {
		checkMetricName(metricName);
		return new NormalizationMetricSource(metricNameToIndex.get(metricName), normalizationFactor);
	}

	/** Verifies whether metric name is in index and throws exception otherwise. */
	private void checkMetricName(String metricName) throws ProjectConfigurationException {
		if (!metricNameToIndex.containsKey(metricName)) {
			throw new ProjectConfigurationException("Metric of name " + metricName + " not found in project " + projectId);
		}
	}

	/** Factory method for assessment metric source. */
	public IMetricSource createAssessmentMetricSource(String valueMetric, String sizeMetric, AssessedRange[] assessedRanges)
			throws ProjectConfigurationException {
		checkMetricName(valueMetric);
		checkMetricName(sizeMetric);
		// Arrays.asList wraps the array without copying, so later changes to the array elements
		// are visible through the list.
		return new DoubleAssessorMetricSource(metricNameToIndex.get(valueMetric), metricNameToIndex.get(sizeMetric),
				Arrays.asList(assessedRanges));
	}

	/** Factory method for a counter-set key count metric source. */
	public IMetricSource createCounterSetKeySizeMetricSource(String metricName)
			throws ProjectConfigurationException {
		checkMetricName(metricName);
		return new CounterSetKeyCountMetricSource(metricNameToIndex.get(metricName));
	}

	/** Factory method for a counter-set value count metric source. */
	public IMetricSource createCounterSetValueSizeMetricSource(String metricName, String[] keys)
			throws ProjectConfigurationException {
		checkMetricName(metricName);
		return new CounterSetValueCountMetricSource(metricNameToIndex.get(metricName), keys);
	}

	/** Persists the metric keys and schemas to the given index. */
	void persistTo(MetricSchemaIndex metricSchemaIndex) throws StorageException {
		// Schema and sources are written as they stand. Metrics added after this call are
		// persisted only if it runs again.
		metricSchemaIndex.setSchema(metricDirectorySchema);
		metricSchemaIndex.setMetricSources(metricSources);
	}
}
