package org.solmerio.engine.index.resource.metrics;

import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Derived metric source that takes the number of keys from a CounterSet
 * metric. Returns {@code null} for null values.
 */
public class CounterSetKeyCountMetricSource extends CounterSetToNumberMetricSourceBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CounterSetKeyCountMetricSource(int metricOffset) {
		super(metricOffset);
	}

	/** {@inheritDoc} */
	@Override
	protected double calculateNumericValue(CounterSet<String> value) {
		// Counts distinct keys and ignores their values. {a:3, b:1} gives 2.
		return value.getKeys().size();
	}

}
