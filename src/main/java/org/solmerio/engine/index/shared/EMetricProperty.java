package org.solmerio.engine.index.shared;

/**
 * The possible properties a metric key can have.
 */
public enum EMetricProperty {

	/** The metric is a size metric, which usually should be aggregated via sum. */
	SIZE_METRIC,

	/**
	 * The metric is a ratio metric, which usually should be aggregated via
	 * average.
	 */
	RATIO_METRIC,

	/** Hidden metrics are not shown to users. */
	HIDDEN,

	/** Metrics where a lower number indicates worse quality */
	LOW_IS_BAD,

	/**
	 * Metrics where it is not always good to have a high or low value indicates a
	 * quality problem, depending, e.g., on the size of the artifact.
	 */
	QUALITY_NEUTRAL
}
