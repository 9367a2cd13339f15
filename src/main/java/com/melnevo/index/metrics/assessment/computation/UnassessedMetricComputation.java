package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Fallback for metrics that are quality neutral or have a value type without its own computation;
 * it ignores every input and never reports a trend or rating.
 */
public class UnassessedMetricComputation implements IMetricComputation<Object> {

    /**
     * Returns the trend for this unassessed metric. The trend is always
     * {@link ETrend#NA}, independent of the current and previous values.
     */
    @Override
    public ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue, Optional<?> previousValue) {
        return ETrend.NA;
    }

    /**
     * @return an empty string.
     */
    @Override
    public String computeTrendDeltaText(Object currentValue, Optional<?> baseValue) {
        return "";
    }

    /**
     * Returns a traffic light color for this unassessed metric. The traffic
     * light color is always ETrafficLightColor.UNKNOWN, independent of the
     * value and the thresholds.
     */
    @Override
    public ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object value) {
        return ETrafficLightColor.UNKNOWN;
    }

}
