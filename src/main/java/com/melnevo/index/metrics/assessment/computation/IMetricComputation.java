package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Strategy for rating and trend classification of one metric value type; T is the value type the
 * implementation expects behind the Object parameters.
 */
public interface IMetricComputation<T> {

	/**
	 * Computes and classifies the trend of this metric using previous value and
	 * current value given a threshold and schema entry. A custom
	 * {@link IMetricComputation} can implement a trend classification for
	 * non-numeric values.
	 *
	 * @param threshold
	 *            the threshold to compare current and previous value.
	 * @param currentValue
	 *            The value of the metric at the end of the assessment time
	 *            interval
	 * @param previousValue
	 *            The value of the metric at the beginning of the assessment
	 *            time interval
	 */
	ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue,
			Optional<?> previousValue);

	/**
	 * @return A text to show as trend delta for this metric value type.
	 */
	String computeTrendDeltaText(Object currentValue, Optional<?> baselineValue);

	/**
	 * Computes and classifies the rating of this metric using the value given a
	 * threshold and schema entry.
	 */
	ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold,
			Object value);
}
