package com.melnevo.index.metrics.assessment;

/**
 * Denotes whether a trend is increasing, decreasing, stable or not
 * available
 */
public enum ETrend {
	/** Trend is increasing. */
	UP,

	/** Trend is decreasing. */
	DOWN,

	/** were the same */
	STABLE,

	/**
	 * no trend is available, e.g., because no historical data is available
	 */
	NA;

	/**
	 * Utility method to map value comparisons to trends.
	 */
	public static ETrend fromValueComparison(int comparisonResult) {
		// Only the sign of the comparison result matters, so any Comparator or compareTo output
		// can be passed directly, not just -1, 0 and 1.
		if (comparisonResult == 0) {
			return STABLE;
		}
		if (comparisonResult > 0) {
			return UP;
		}
		return DOWN;
	}
}
