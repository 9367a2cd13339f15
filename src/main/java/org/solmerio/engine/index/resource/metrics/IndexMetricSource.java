package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * {@link IMetricSource} for metrics that can be found in a {@link MetricsIndex} . This metric source simply reads
 * values and schema entries as they are from the index below a given partition.
 */
public class IndexMetricSource implements IMetricSource {

	/** Version for serialization */
	private static final long serialVersionUID = 1;

	/** Metric partition within which this metric source fetches the values. */
	private final String metricPartition;

	/** Basic constructor. */
	public IndexMetricSource(String metricPartition) {
		this.metricPartition = metricPartition;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int offset, MetricDirectorySchema mergedSchema) {
		// The merged schema is looked up by this source's offset, so the offset must match the
		// position of this source in the metric source list.
		MetricDirectorySchemaEntry entry = mergedSchema.getEntry(offset);
		// Fails early at init rather than later in aggregate, where an unsupported aggregation
		// would throw an AssertionError.
		CCSMAssert.isTrue(entry.getValueType().supportsAggregation(entry
				.getAggregation()), "Unsupported combination of aggregation "
				+ "and type for metric " + entry.getName());
	}

	/**
	 * getter for metric partition.
	 */
	public String getMetricPartition() {
		return metricPartition;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDerived() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] importedValues, boolean hasChildren,
			MetricDirectorySchemaEntry schemaEntry) {
		// does not generate any values
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public Object aggregate(List<Object> children, MetricDirectorySchemaEntry schemaEntry) {
		MetricDirectorySchemaEntry.EAggregation aggregation = schemaEntry.getAggregation();
		// A schema entry without aggregation yields null for parent directories instead of
		// combining child values.
		if (aggregation == null) {
			return null;
		}
		switch (schemaEntry.getValueType()) {
		case NUMERIC:
			// The double cast is needed because List<Object> cannot be cast directly to
			// List<Double>; element types are not checked here, so children must hold values of
			// the schema's value type.
			return MetricAggregationUtils.aggregateDouble((List<Double>) (List<?>) children,
					aggregation);
		case ASSESSMENT:
			// Assessments and counter sets ignore the configured aggregation and are always
			// combined by adding them up.
			return MetricAggregationUtils.aggregateAssessment((List<Assessment>) (List<?>) children);
		case COUNTER_SET:
			return MetricAggregationUtils.aggregateCounterSet((List<CounterSet>) (List<?>) children);
		case TIMESTAMP:
			return MetricAggregationUtils.aggregateTimestamp((List<Long>) (List<?>) children,
					aggregation);
		}
		// Reached only if a value type is added to the enum without a case here.
		throw new AssertionError("Unknown value type: " + schemaEntry.getValueType());
	}
}
