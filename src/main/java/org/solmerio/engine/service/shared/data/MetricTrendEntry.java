package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Data class representing a list of {@link Metric} values for a given timestamp
 *
 * Used for responses of "List metric values over time" and "List global metric
 * values over time"
 */
@ExportToJavaScript
public class MetricTrendEntry {

	/** The name of the {@link #timestamp} attribute. */
	private static final String TIMESTAMP_PROPERTY = "timestamp";
	/** The name of the {@link #value} attribute. */
	private static final String VALUE_PROPERTY = "value";

	/** The timestamp of the metric data point */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/**
	 * The array of {@link Metric} values belonging to this {@link #timestamp}.
	 *
	 * Only or foremost used in TypeScript so "values" in JSON don't have to be arrays but could be primitives.
	 */
	@JsonProperty(VALUE_PROPERTY)
	private final Object[] value;

	/**
	 * Constructor for json.
	 */
	@JsonCreator
	public MetricTrendEntry(
			@JsonProperty(TIMESTAMP_PROPERTY) long timestamp,
			@JsonProperty(VALUE_PROPERTY) Object[] value) {
		super();
		this.timestamp = timestamp;
		// The array is stored as given, without a copy. getValue returns the same array, so
		// changes made by a caller are visible in this entry.
		this.value = value;
	}

	/**
	 * The timestamp of the {@link MetricTrendEntry}
	 *
	 * @return {@link #timestamp}
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The array of {@link Metric} values of the {@link MetricTrendEntry}
	 * belonging to this {@link #value}
	 *
	 * @return {@link #value}
	 */
	public Object[] getValue() {
		return value;
	}

	/** @inheritDoc */
	@Override
	public String toString() {
		// Arrays.toString is shallow, so nested arrays inside value print as object references
		// rather than their contents.
		return "MetricTrendEntry [timestamp=" + timestamp + ", value=" + Arrays.toString(value) + "]";
	}

}
