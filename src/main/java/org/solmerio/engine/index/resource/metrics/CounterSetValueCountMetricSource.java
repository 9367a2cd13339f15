package org.solmerio.engine.index.resource.metrics;

import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Derived metric source that takes the total number of values for certain keys
 * from a CounterSet metric. If no keys are given, then it takes the total value
 * of all. Returns {@code null} for null values.
 */
public class CounterSetValueCountMetricSource extends CounterSetToNumberMetricSourceBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The keys to use, or an empty array if the total of all keys in the
	 * counter set should be used.
	 */
	private final String[] keys;

	/** Constructor. */
	public CounterSetValueCountMetricSource(int metricOffset, String... keys) {
		super(metricOffset);
		this.keys = keys;
	}

	/** {@inheritDoc} */
	@Override
	protected double calculateNumericValue(CounterSet<String> value) {
		// No keys means the total over all keys. {a:3, b:1, c:5} gives 9 here, but 4 with keys a
		// and b.
		if (keys.length == 0) {
			return value.getTotal();
		}
		int sum = 0;
		for (String key : keys) {
			sum += value.getValue(key);
		}
		return sum;
	}

}
