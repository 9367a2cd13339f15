package com.melnevo.index;

import java.io.Serializable;
import java.util.Collection;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An index value class that represents a metric value that is or contains a
 * {@link org.solmerio.lib.commons.collections.CounterSet}.
 */
@IndexValueClass
public interface ICounterSetMetricValue extends Serializable {

	/**
	 * Returns the Metric's String value to be appended to its name in metric store queries, or null if it should not
	 * appear in the metric's name.
	 */
	String toUiMetricValueName();

	/**
	 * Returns a list of all possible names for this enum's values as they appear in Melnevo's UI.
	 *
	 * @see #toUiMetricValueName()
	 */
	Collection<String> allUiMetricValueNames();
}
