/*
 * Wraps a Long epoch-millisecond timestamp as a TIMESTAMP metric value. Text output is the Long's
 * toString from the base class, and numeric access returns the raw milliseconds as a double.
 */
package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Metric value class for {@link EMetricValueType#TIMESTAMP} metric type.
 */
public class TimestampMetricValue extends MetricValueBase<Long> {

	/** Constructor */
	@JsonCreator
	public TimestampMetricValue(
			@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) Long value) {

		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.TIMESTAMP;
	}

	/**
	 * Returns the Long value as double.
	 */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// The color is ignored: 1000L gives 1000.0, so rating thresholds compare raw milliseconds.
		return getRawValue().doubleValue();
	}
}
