package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.EnumSet;
import java.util.Optional;
import java.util.function.BiFunction;

import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Shared template for computations that need a baseline: the public methods handle a missing
 * baseline or threshold and then delegate typed values to the exec methods.
 */
public abstract class MetricComputationBase<T> implements IMetricComputation<T> {

    private MetricDirectorySchemaEntry schemaEntry;

    /**
     * A metric computation which can handle certain metric value types
     * stored in the directory entries of the metric index.
     */
    public MetricComputationBase(MetricDirectorySchemaEntry schemaEntry) {
        this.schemaEntry = schemaEntry;
    }

    /**
     * Computes and classifies the trend of this metric using previous value and
     * current value given a threshold and schema entry. A custom
     * {@link MetricComputationBase} can implement a trend classification for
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
    protected abstract ETrend execComputeTrend(EvaluatedMetricThreshold threshold, T currentValue, T previousValue);

    /**
     * Instantiates the preferred {@link MetricComputationBase} for the
     * specific value type of a metric.
     */
    public static IMetricComputation<?> createInstance(IMetricValue<?> metricValue) {
        return createInstance(metricValue.getSchemaEntry());
    }

    /**
     * Quality-neutral metrics get no rating unless they are also size metrics; only NUMERIC and
     * ASSESSMENT value types have real computations, every other type is left unassessed.
     */
    public static IMetricComputation<?> createInstance(MetricDirectorySchemaEntry schemaEntry) {
        EnumSet<EMetricProperty> metricProperties = schemaEntry.getProperties();
        boolean isQualityNeutral = metricProperties.contains(EMetricProperty.QUALITY_NEUTRAL);
        boolean isSizeMetric = metricProperties.contains(EMetricProperty.SIZE_METRIC);
        if (isQualityNeutral && !isSizeMetric) {
            return new UnassessedMetricComputation();
        }

        switch (schemaEntry.getValueType()) {
            case NUMERIC:
                return new NumericMetricComputation(schemaEntry);
            case ASSESSMENT:
                return new AssessmentMetricComputation(schemaEntry);
            default:
                return new UnassessedMetricComputation();
        }
    }

    public MetricDirectorySchemaEntry getSchemaEntry() {
        return schemaEntry;
    }

    /**
     * Returns whether the given evaluation option is set for a metric
     * threshold.
     */
    public boolean isEvaluationOptionSet(MetricThresholdBase threshold,
                                                       EThresholdEvaluationOption evaluationOption) {
        return threshold.getEvaluationOptions().contains(evaluationOption);
    }

    /**
     * Without a baseline no comparison is possible, so the trend is NA and the subclass is never
     * called with a missing previous value.
     */
    @Override
    public final ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue, Optional<?> baselineValue) {
        if (!baselineValue.isPresent()) {
            return ETrend.NA;
        }

        return execComputeTrend(threshold, castToT(currentValue), castToT(baselineValue.get()));
    }

    /**
     * Unchecked cast; a value of the wrong type only fails later, with a ClassCastException inside
     * the subclass where T is used.
     */
    @SuppressWarnings("unchecked")
    private T castToT(Object value) {
        return (T) value;
    }

    @Override
    public final String computeTrendDeltaText(Object currentValue, Optional<?> baselineValue) {
        // Missing baseline yields an empty delta text rather than a formatted zero.
        if (!baselineValue.isPresent()) {
            return "";
        }
        return execComputeTrendDeltaText(castToT(currentValue), castToT(baselineValue.get()));
    }

    protected abstract String execComputeTrendDeltaText(T currentValue, T baselineValue);

    @Override
    public final ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold,
                                                        Object value) {
        // With neither a yellow nor a red threshold configured there is nothing to compare
        // against, so the rating is UNKNOWN before the value is even wrapped.
        if (!threshold.isAnyThresholdSet()) {
            return ETrafficLightColor.UNKNOWN;
        }
        IMetricValue<?> wrappedMetricValue = MetricValueBase.createWithRawValue(schemaEntry, value);
        return execComputeMetricRating(threshold, wrappedMetricValue);
    }

    protected abstract ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold,
                                                                  IMetricValue<?> value);

    protected boolean isLowIsBad(EvaluatedMetricThreshold threshold) {
        return threshold.getAssessmentSpecification().isLowIsBad(getSchemaEntry());
    }

    /**
     * Red is checked before yellow so a value beyond both thresholds is RED; a null threshold is
     * skipped, so with only yellow set the worst result is YELLOW.
     */
    protected ETrafficLightColor getRatingColor(EvaluatedMetricThreshold threshold,
                                                double valueForComparisonWithYellowThreshold, double valueForComparisonWithRedThreshold) {
        Double thresholdYellow = threshold.getThresholdYellow();
        Double thresholdRed = threshold.getThresholdRed();
        EAssessmentSpecification assessmentSpecification = threshold.getAssessmentSpecification();
        // The direction of "exceeds" comes from the assessment specification for this schema
        // entry, so the same comparison covers both low-is-bad and high-is-bad metrics.
        BiFunction<Double, Double, Boolean> exceedsThresholdFunction = assessmentSpecification.createExceedsThresholdFunction(schemaEntry);

        if (thresholdRed != null && exceedsThresholdFunction.apply(thresholdRed, valueForComparisonWithRedThreshold))
            return ETrafficLightColor.RED;
        if (thresholdYellow != null && exceedsThresholdFunction.apply(thresholdYellow, valueForComparisonWithYellowThreshold))
            return ETrafficLightColor.YELLOW;
        return ETrafficLightColor.GREEN;
    }
}
