package org.solmerio.engine.index.resource.metrics.values;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Interface for an immutable value of a metric for a node in a MetricDirectory.
 * 
 * A value can be Nullable which means that it has no raw value.
 * 
 * To get the raw value from an {@link IMetricValue} check whether
 * {@link #isValuePresent()} returns true and use {@link #getRawValue()}, otherwise
 * use {@link #getOrNull()} which either returns the actual raw value or null if there
 * is no value.
 * 
 */
public interface IMetricValue<T extends Serializable> {

	/** Returns the schema entry for the metric. */
	MetricDirectorySchemaEntry getSchemaEntry();

	/** Returns the value type. */
	EMetricValueType getValueType();

	/** Returns null or the given value in the same format as it was supplied. */
	T getOrNull();

	/**
	 * Returns the raw value. Assumes that the value is present and will fail if it is
	 * not.
	 */
	T getRawValue();

	/**
	 * Returns whether this metric value is initialized to a value or whether it is
	 * {@code null}
	 */
	boolean isValuePresent();

	/**
	 * Returns a human readable text representation of this value.
	 */
	String toDisplayText();

	/**
	 * Returns a human readable text representation of this value or the text for a
	 * null value in case {@link #isValuePresent()} returns false.
	 */
	String toDisplayText(String textForNullValue);

	/** Returns the value in a parseable string representation without meta data. */
	String toParseableString();

	/**
	 * Returns the value as a parseable string without meta data. In case
	 * {@link #isValuePresent()} return false, textForNullValue is returned.
	 */
	String toParseableString(String textForNullValue);

	/**
	 * Returns the value as a {@linkplain Double}
	 * 
	 * @param color
	 *            Color of interest in case the underlying data type has multiple
	 *            values.
	 */
	Optional<Double> getValueAsDouble(ETrafficLightColor color);

	/**
	 * Returns the double value, that is used for deciding the rating color of this
	 * metric value.
	 * 
	 * @param color
	 *            Color of interest in case the underlying data type has multiple
	 *            values.
	 */
	Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color);

}
