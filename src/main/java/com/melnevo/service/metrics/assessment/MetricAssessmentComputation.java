/*
 * Computes traffic-light assessments for the metrics at one uniform path against a named threshold
 * configuration, judged as of one fixed evaluation date. Both public entry points resolve the
 * configuration interval, build an evaluation context for the path and its history access options,
 * and return an empty result when no metric directory entry exists there. computeAssessment walks
 * every transitive threshold group at the evaluation date, assesses each threshold in it and folds
 * the ratings into a group rating, while computeSingleAssessment assesses one identified
 * threshold. Each threshold is evaluated with the interval's default logic, rated against the
 * current value, and given a trend from the baseline value. Metrics lacking a schema entry or
 * value get an UNKNOWN placeholder.
 */
package com.melnevo.service.metrics.assessment;

import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * This class computes the assessment for all the metric (aggregate) values
 * associated with a specific path.
 */
public class MetricAssessmentComputation {

    /**
     * Used for the configuration lookup and handed to every evaluation context created by the two
     * entry points.
     */
    private final IStorageInfo storageInfo;

    /**
     * Selects the configuration interval, the configuration inside it and each threshold
     * evaluation, so every group and threshold in one call is judged as of this same date.
     */
    private final Date evaluationDate;

    /**
     * Looked up together with evaluationDate on every call; a name that yields no interval fails
     * the not-null assertion that follows the lookup.
     */
    private final String thresholdConfigurationName;

    /**
     * Passed into each evaluation context and used here to log metrics that have a definition but
     * no value.
     */
    private final ILogger logger;

    private final User currentUser;

    /**
     * Create an instance to compute an assessment such that it is up-to-date
     * for the given {@link Date}.
     *
     * @param thresholdConfigurationName the name of the threshold configuration to use
     * @param evaluationDate             the date to create the assessment at. Only metric values
     *                                   until this date are included.
     * @param storageInfo                provides access to the persistence layer
     * @param logger                     the logger
     * @param currentUser                the current user
     */
    public MetricAssessmentComputation(String thresholdConfigurationName, Date evaluationDate,
                                       IStorageInfo storageInfo, ILogger logger, User currentUser) {
        this.storageInfo = storageInfo;
        this.thresholdConfigurationName = thresholdConfigurationName;
        this.evaluationDate = evaluationDate;
        this.logger = logger;
        this.currentUser = currentUser;
    }

    /**
     * Compute the metric assessment.
     */
    public List<GroupAssessment> computeAssessment(String uniformPath, HistoryAccessOption historyAccessOption,
                                                   HistoryAccessOption baselineHistoryOption)
            throws ServiceException, StorageException, MetricThresholdConfigurationException {

        // The interval is resolved anew on each call; nothing about the configuration is kept in
        // the instance between calls.
        MetricThresholdConfigurationInterval thresholdConfigurationInterval = ProjectThresholdConfigurationUtils
                .getConfigurationInterval(thresholdConfigurationName, evaluationDate, storageInfo);
        CCSMAssert.isNotNull(thresholdConfigurationInterval);

        IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(
                storageInfo, uniformPath, logger, currentUser);
        // The baseline option may be null when the caller has no baseline; it is handed to the
        // context as given.
        evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);
        evaluationContext.setBaselineHistoryAccessOption(baselineHistoryOption);

        // Checked before any threshold is evaluated, so a path without a metric directory entry
        // yields an empty list rather than one UNKNOWN placeholder per threshold.
        if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
            return CollectionUtils.emptyList();
        }

        return createMetricGroupAssessmentResult(thresholdConfigurationInterval,
                evaluationContext);
    }

    /**
     * Compute the metric assessment for the given {@link MetricThresholdIdentifier}.
     */
    public Optional<MetricAssessment> computeSingleAssessment(
            String uniformPath, MetricThresholdIdentifier thresholdIdentifier,
            HistoryAccessOption historyAccessOption)
            throws StorageException, BadRequestException, MetricThresholdConfigurationException {

        MetricThresholdConfigurationInterval thresholdConfigurationInterval = ProjectThresholdConfigurationUtils
                .getConfigurationInterval(thresholdConfigurationName, evaluationDate, storageInfo);
        CCSMAssert.isNotNull(thresholdConfigurationInterval);

        IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(
                storageInfo, uniformPath, logger, currentUser);
        // Only the current option is set here, so this path assesses a single threshold without
        // passing any baseline option to the context.
        evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);

        if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
            return Optional.empty();
        }

        // Optional.of is sound because the delegate either returns an assessment or throws
        // BadRequestException.
        return Optional.of(createMetricAssessmentResult(thresholdConfigurationInterval, evaluationContext,
                thresholdIdentifier));
    }

    private List<GroupAssessment> createMetricGroupAssessmentResult(
            MetricThresholdConfigurationInterval thresholdConfigurationInterval,
            IMetricEvaluationContext evaluationContext) throws BadRequestException, MetricThresholdConfigurationException {
        List<GroupAssessment> result = new ArrayList<>();

        // get groups present at the current date
        List<MetricThresholdGroup> thresholdGroups = thresholdConfigurationInterval
                .getConfigurationAtDate(evaluationDate).computeTransitiveMetricThresholdGroups();

        // One GroupAssessment is produced per group, in the order the configuration returns them;
        // a BadRequestException from any threshold aborts the whole list.
        for (MetricThresholdGroup thresholdGroup : thresholdGroups) {
            GroupAssessment metricGroupAssessment = createMetricGroupAssessment(thresholdConfigurationInterval,
                    thresholdGroup, evaluationContext);
            result.add(metricGroupAssessment);
        }
        return result;
    }

    private GroupAssessment createMetricGroupAssessment(
            MetricThresholdConfigurationInterval thresholdConfigurationInterval,
            MetricThresholdGroup thresholdGroup, IMetricEvaluationContext evaluationContext)
            throws BadRequestException, MetricThresholdConfigurationException {
        List<MetricAssessment> thresholdAssessments = new ArrayList<>();

        for (MetricThreshold metricThreshold : thresholdGroup
                .getMetricThresholdList()) {

            MetricAssessment thresholdAssessment = createMetricAssessmentResult(
                    thresholdConfigurationInterval, evaluationContext,
                    metricThreshold, thresholdGroup);
            thresholdAssessments.add(thresholdAssessment);
        }

        // A group with no thresholds still appears, with the UNKNOWN start value of the fold as
        // its rating.
        ETrafficLightColor groupRating = aggregateToGroupAssessment(thresholdAssessments);
        return new GroupAssessment(thresholdGroup.getName(), groupRating,
                thresholdAssessments);
    }

    private MetricAssessment createMetricAssessmentResult(
            MetricThresholdConfigurationInterval thresholdConfigurationInterval,
            IMetricEvaluationContext evaluationContext,
            MetricThreshold metricThreshold, MetricThresholdGroup metricThresholdGroup) throws BadRequestException, MetricThresholdConfigurationException {
        // Wrapping group and threshold in an identifier lets group assessment reuse the same
        // lookup path as computeSingleAssessment.
        MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(metricThresholdGroup,
                metricThreshold);
        return createMetricAssessmentResult(thresholdConfigurationInterval, evaluationContext, thresholdIdentifier);
    }

    private MetricAssessment createMetricAssessmentResult(
            MetricThresholdConfigurationInterval thresholdConfigurationInterval,
            IMetricEvaluationContext evaluationContext,
            MetricThresholdIdentifier metricThresholdIdentifier) throws BadRequestException, MetricThresholdConfigurationException {
        // The threshold is found by its display name and group name and evaluated at
        // evaluationDate; an empty result means no matching threshold could be evaluated.
        Optional<EvaluatedMetricThreshold> evaluatedMetricThreshold = thresholdConfigurationInterval
                .evaluateThresholdWithDefaultLogic(metricThresholdIdentifier.getThresholdDisplayName(),
                        metricThresholdIdentifier.getGroupName(), evaluationDate);

        if (!evaluatedMetricThreshold.isPresent()) {
            throw new BadRequestException(
                    "Evaluation of threshold failed: " + metricThresholdIdentifier.getThresholdDisplayName() + " of group " + metricThresholdIdentifier.getGroupName());
        }

        // This method's signature does not allow StorageException, so a storage failure while
        // reading values is rethrown as BadRequestException with the original cause attached.
        try {
            return createMetricAssessment(evaluationContext, evaluatedMetricThreshold.get());
        } catch (StorageException e) {
            throw new BadRequestException("Assessment computation failed", e);
        }
    }

    /**
     * Compute a metric assessment based on the defined {@link MetricThreshold}.
     * If no metric or metric value is found for the path or in the repository, a
     * default {@link MetricAssessment} with a 'unknown' rating is returned.
     */
    private MetricAssessment createMetricAssessment(IMetricEvaluationContext evaluationContext, EvaluatedMetricThreshold threshold)
            throws StorageException {
        String metricName = threshold.getMetricName();

        // Without a schema entry the metric is unknown at this path; a placeholder is returned
        // with the fixed description "Metric not available" and nothing is logged.
        Optional<MetricDirectorySchemaEntry> metricDirectorySchemaEntry = evaluationContext
                .getMetricDirectorySchemaEntry(threshold);
        if (!metricDirectorySchemaEntry.isPresent()) {
            return createAssessmentForUnavailableMetric(metricName, threshold, "Metric not available");
        }

        // createWithOptional wraps a possibly empty stored value, so isValuePresent below decides
        // between a real rating and the placeholder.
        IMetricValue<?> currentValue = MetricValueBase.createWithOptional(
                metricDirectorySchemaEntry.get(),
                evaluationContext.getMetricValueAtCurrentHistoryAccessOption(threshold));

        // The baseline value is read only when a current value exists; it may itself be empty,
        // which the computation receives as an empty Optional.
        if (currentValue.isValuePresent()) {
            IMetricValue<?> baselineValue = MetricValueBase.createWithOptional(
                    metricDirectorySchemaEntry.get(),
                    evaluationContext.getMetricValueAtBaselineHistoryAccessOption(threshold));

            return createMetricAssessment(threshold, currentValue, baselineValue);
        }

        // there is a metric definition but no metric value, return default value
        String message = String.format("Metric '%s' not available for path: %s",
                metricName, evaluationContext.getThresholdPath(threshold));
        // Unlike a missing schema entry, a defined metric without a value is logged as an error,
        // and that message also becomes the placeholder's description.
        logger.error(message);
        return createAssessmentForUnavailableMetric(metricName, threshold, message);
    }

    /**
     * Create the {@link MetricAssessment}.
     */
    private static MetricAssessment createMetricAssessment(EvaluatedMetricThreshold threshold,
                                                           IMetricValue<?> currentValue, IMetricValue<?> baselineValue) {
        // Callers must pass a current value that holds data; the computation logic is chosen from
        // that value's type.
        CCSMAssert.isNotNull(threshold);
        CCSMAssert.isTrue(currentValue.isValuePresent(), "value is missing");

        // get the computation logic
        IMetricComputation<?> computationLogic = MetricComputationBase
                .createInstance(currentValue);

        // An absent baseline reaches the computation as Optional.empty via getOrNull, not as an
        // exception.
        ETrend trend = computationLogic.computeTrend(threshold, currentValue.getRawValue(),
                Optional.ofNullable(baselineValue.getOrNull()));
        String trendDeltaText = computationLogic.computeTrendDeltaText(currentValue.getRawValue(), Optional.ofNullable(baselineValue.getOrNull()));
        // The rating depends only on the threshold and the current raw value; the baseline affects
        // just the trend and its delta text.
        ETrafficLightColor metricRating = computationLogic.computeMetricRating(threshold, currentValue.getRawValue());

        // This constructor takes the schema entry from currentValue and marks the metric as
        // available in the project.
        return new MetricAssessment(currentValue, metricRating, trend,
                trendDeltaText, threshold);
    }

    /**
     * The placeholder uses NUMERIC type, SUM aggregation, no properties, no value, "0" as both
     * string forms, trend NA, rating UNKNOWN, delta "-" and availableInProject false; the
     * threshold still supplies its display name and sub-path.
     */
    private static MetricAssessment createAssessmentForUnavailableMetric(String metricName,
                                                                         EvaluatedMetricThreshold metricThreshold, String assessmentDescription) {
        return new MetricAssessment(metricName, assessmentDescription, EMetricValueType.NUMERIC,
                MetricDirectorySchemaEntry.EAggregation.SUM,
                EnumSet.noneOf(EMetricProperty.class), Optional.empty(), "0", "0", ETrend.NA,
                ETrafficLightColor.UNKNOWN, "-", false, metricThreshold);
    }

    /**
     * Compute the aggregate assessment for a given set of {@link MetricAssessment} instances. This method
     * implements the required logic, e.g. by determining the 'most dominant' result.
     */
    private static ETrafficLightColor aggregateToGroupAssessment(List<MetricAssessment> metrics) {
        // Ratings are folded left to right starting from UNKNOWN, e.g. [GREEN, RED] gives
        // getDominantColor(getDominantColor(UNKNOWN, GREEN), RED); an empty list yields UNKNOWN.
        return metrics.stream().map(MetricAssessment::getRating)
                .reduce(ETrafficLightColor.UNKNOWN, ETrafficLightColor::getDominantColor);
    }
}
