/*
 * Rates numeric metric values and derives their trend and trend text as doubles. The base class
 * unwraps the baseline Optional and casts both raw values to Double before calling the trend and
 * delta methods, and wraps the raw value before asking for a color. The color itself comes from
 * the shared red-then-yellow threshold comparison in the base class.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.text.DecimalFormat;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.NumericMetricValue;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Implements the trend and coloring strategy for numeric metrics.
 */
public class NumericMetricComputation extends MetricComputationBase<Double> {


	/**
	 * Signed pattern: positive deltas get a leading plus and negative ones a minus, with up to
	 * three fraction digits.
	 */
	private final DecimalFormat numericTrendNumberFormat = NumericMetricValue
			.createNumberFormat("+###.###;-###.###");

    public NumericMetricComputation(MetricDirectorySchemaEntry schemaEntry) {
        super(schemaEntry);
    }

    @Override
    public ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Double currentNumericValue, Double previousNumericValue) {
        // Previous is compared to current, so a drop from 5 to 3 gives a positive result and UP;
        // when low is bad the sign is flipped and the same drop gives DOWN.
        int comparisonResult = Double.compare(previousNumericValue, currentNumericValue);
		if(isLowIsBad(threshold)) {
			comparisonResult *= -1;
		}
        return ETrend.fromValueComparison(comparisonResult);
    }

    @Override
    protected String execComputeTrendDeltaText(Double currentValue, Double baseValue) {
		// The delta is current minus baseline, e.g. 12.5 and 10 give +2.5.
		return numericTrendNumberFormat.format(currentValue - baseValue);
	}

    @Override
    protected ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold, IMetricValue<?> wrappedMetric) {
        // Both comparison values are read the same way, and a value with no rating double counts
        // as 0.
        Double valueForComparisonWithYellowThreshold = wrappedMetric.getValueAsDoubleForRating(null)
                .orElse(Double.valueOf(0));
        Double valueForComparisonWithRedThreshold = wrappedMetric
                .getValueAsDoubleForRating(null)
                .orElse(Double.valueOf(0));

        return getRatingColor(threshold, valueForComparisonWithYellowThreshold, valueForComparisonWithRedThreshold);
    }
}
