/*
 * Wraps a CounterSet as a COUNTER_SET metric value. Construction, null handling, and display and
 * parseable text come from MetricValueBase, which uses the counter set's toString. Numeric access
 * on a present value goes through getPresentValueAsDouble, which throws here.
 */
package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Metric value class for {@link EMetricValueType#COUNTER_SET} metric type.
 */
public class CounterSetMetricValue extends MetricValueBase<CounterSet<?>> {

	/** Constructor */
	@JsonCreator
	public CounterSetMetricValue(
			@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@SuppressWarnings("rawtypes") @JsonProperty(VALUE_PROPERTY) CounterSet value) {

		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	/**
	 * CounterSets cannot be represented as a single double value
	 */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Reached only when a value is present; for a null value, getValueAsDouble and
		// getValueAsDoubleForRating return an empty Optional before getting here.
		throw new UnsupportedOperationException("Counter set metrics cannot be aggregated to a single doulbe value.");
	}
}
