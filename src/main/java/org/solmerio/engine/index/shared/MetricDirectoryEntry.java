package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A single metric directory entry, i.e. an (abstract) file / folder and its metric values
 */
@ExportToJavaScript
public class MetricDirectoryEntry implements Serializable, Comparable<MetricDirectoryEntry> {

	/** Serial version ID. */
	private static final long serialVersionUID = 1;

	/** The uniform path. */
	@JsonProperty(value = "uniformPath")
	private String uniformPath;

	/** The values of metrics for this path. */
	@JsonProperty(value = "metricValues")
	private Object[] metricValues;

	/** Map of child paths and their metrics. */
	@JsonProperty(value = "childMetrics")
	private final Map<String, Object[]> childMetrics = new HashMap<>();

	/**
	 * Create new MetricDirectoryEntry with specified capacity of metric values
	 */
	public MetricDirectoryEntry(String uniformPath, int size) {
		this.uniformPath = uniformPath;
		// All slots start as null, so getValue fails its assertion until a slot is set.
		// isIncomplete stays true until every slot is filled. With size 0 it is false at once.
		this.metricValues = new Object[size];
	}

	/**
	 * Create new MetricDirectoryEntry with the capacity already supposed to fit the schema
	 */
	public MetricDirectoryEntry(String uniformPath, MetricDirectorySchema schema) {
		// There is one slot per schema entry, so a position from schema.getValuePosition indexes
		// straight into the value array.
		this(uniformPath, schema.getEntries().size());
	}

	/**
	 * Create unchecked MetricDirectoryEntry instance from given parameters
	 */
	public MetricDirectoryEntry(String uniformPath, Object[] metricValues) {
		this.uniformPath = uniformPath;
		// The array is stored without a copy or a length check, so the caller's later writes to it
		// show up in this entry.
		this.metricValues = metricValues;
	}

	/**
	 * Return an unmodifiable view of the child metrics map.
	 */
	public UnmodifiableMap<String, Object[]> getChildMetricsMap() {
		return new UnmodifiableMap<>(childMetrics);
	}

	/**
	 * Return the uniform path of the entry.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Removes a child entry from this entry.
	 */
	public void removeChild(String uniformPath) {
		childMetrics.remove(uniformPath);
	}

	/**
	 * Sets the child metrics of an entry to a copy of the given entry's {@link #metricValues}.
	 */
	public void insertOrUpdateChild(MetricDirectoryEntry entry) {
		// The clone keeps later setValue calls on the child entry from altering the stored row.
		// The copy is shallow, so the value objects themselves are shared.
		setChildMetrics(entry.getUniformPath(), entry.metricValues.clone());
	}

	/**
	 * Set the child metrics for a given path.
	 */
	public void setChildMetrics(String uniformPath, Object[] values) {
		// This replaces any existing row for the same path. The array is stored as given.
		childMetrics.put(uniformPath, values);
	}

	/** Set a metric value directly. */
	public void setValue(int offset, Object newValue) {
		// An offset outside the array throws ArrayIndexOutOfBoundsException.
		metricValues[offset] = newValue;
	}

	/** Check if this entry has child entries. */
	public boolean hasChildren() {
		return !childMetrics.isEmpty();
	}

	/** Add the child-values for a given position to {@code target}. */
	public void appendChildValues(int offset, Collection<Object> target) {
		for (Object[] values : childMetrics.values()) {
			// Rows with null at this offset are skipped, and without children nothing is added.
			// Every row must be longer than the offset.
			if (values[offset] != null) {
				target.add(values[offset]);
			}
		}
	}

	/**
	 * Get the value at a given position.
	 * 
	 * @param offset
	 *            the desired position
	 */
	public Object getValue(int offset) {
		Object value = getValueWithoutNullAssert(offset);
		// A null value counts as an assertion failure. Use getValueWithoutNullAssert or
		// getValueOrDefault where missing values are expected.
		CCSMAssert.isNotNull(value, "Encountered null value for metric index " + offset + " at " + uniformPath);
		return value;
	}

	/**
	 * Get the value at a given position without applying the null assertion.
	 * 
	 * @param offset
	 *            the desired position
	 */
	public Object getValueWithoutNullAssert(int offset) {
		return metricValues[offset];
	}

	/**
	 * Get the value at a given position. Use the default value if it is null.
	 * 
	 * @param offset
	 *            the desired position
	 * @param defaultValue
	 *            the default value to use if the value is null
	 */
	public Object getValueOrDefault(int offset, Object defaultValue) {
		if (metricValues[offset] == null) {
			return defaultValue;
		}
		return metricValues[offset];
	}

	/**
	 * @returns the raw value array
	 */
	public Object[] getValues() {
		return metricValues;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getUniformPath() + " (" + Arrays.toString(metricValues) + ")";
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MetricDirectoryEntry other) {
		// Entries are ordered by uniform path only. Two entries with the same path compare as 0
		// whatever their values are.
		return uniformPath.compareTo(other.uniformPath);
	}

	/**
	 * Return the value at a given position as a {@code double} value.
	 */
	public double getDoubleValue(int offset) {
		Object value = getValue(offset);
		// Only Double values pass; an Integer or Long fails the assertion rather than being
		// converted.
		CCSMAssert.isInstanceOf(value, Double.class);
		return (Double) value;
	}

	/**
	 * @returns true if at least one value is null.
	 */
	public boolean isIncomplete() {
		for (Object value : metricValues) {
			if (value == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the values to the given given ones
	 */
	public void setValues(Object[] newValues) {
		// The array is replaced wholesale, with no check against the schema size.
		this.metricValues = newValues;
	}
}
