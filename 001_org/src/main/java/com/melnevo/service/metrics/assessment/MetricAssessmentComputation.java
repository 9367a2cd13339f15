package com.melnevo.service.metrics.assessment;

import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricAssessment;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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

/**
 * Computes an assessment on a part of the source code tree given a configuration and a commit. Provides the overall
 * outcome on every setting, and creates a sub-assessment for every configuration group.
 */
public class MetricAssessmentComputation {

	/** Name of the configuration that thresholds should be contained in. */
	private final String thresholdConfigurationName;

	/** Date at which the thresholds should be evaluated. */
	private final Date evaluationDate;

	/** A storage info. */
	private final IStorageInfo storageInfo;

	/** The logger. */
	private final Logger logger;

	/**
	 * User passed on to every evaluation context this computation creates.
	 */
	private final User currentUser;

	/**
	 * The logger is obtained here, not injected; the other arguments are stored as given. The
	 * evaluation date selects both the threshold configuration and the threshold evaluation for
	 * every assessment.
	 */
	public MetricAssessmentComputation(String thresholdConfigurationName, Date evaluationDate,
									   IStorageInfo storageInfo, User currentUser) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.evaluationDate = evaluationDate;
		this.storageInfo = storageInfo;
		logger = LogManager.getLogger();
		this.currentUser = currentUser;
	}

	/**
	 * Generate the result of the metric assessment
	 *
	 * @param uniformPath           the uniform path to create the assessment for.
	 * @param historyAccessOption   the branch and timestamp to use when accessing history.
	 * @param baselineHistoryOption the branch and timestamp which is used when evaluating a trend.
	 * @throws MetricThresholdConfigurationException if the threshold configuration could not be evaluated.
	 */
	public List<GroupAssessment> computeAssessment(String uniformPath,
												   HistoryAccessOption historyAccessOption,
												   HistoryAccessOption baselineHistoryOption)
		throws ServiceException, StorageException, MetricThresholdConfigurationException {

		// The configuration interval is looked up by name at the evaluation date and asserted
		// non-null. A missing interval fails the assertion instead of yielding an empty result.
		MetricThresholdConfigurationInterval thresholdConfigurationInterval = ProjectThresholdConfigurationUtils
			.getConfigurationInterval(thresholdConfigurationName, evaluationDate, storageInfo);
		CCSMAssert.isNotNull(thresholdConfigurationInterval);

		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(storageInfo, uniformPath,
			currentUser);

		evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);
		// The baseline may be null when the caller has no baseline. It is passed through
		// unchanged, and trend computation then receives a null baseline value.
		evaluationContext.setBaselineHistoryAccessOption(baselineHistoryOption);

		// A path without a metric directory entry at the current commit produces an empty group
		// list rather than assessments of unavailable metrics.
		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			return CollectionUtils.emptyList();
		}
		return createMetricGroupAssessmentResult(thresholdConfigurationInterval, evaluationContext);
	}

	/**
	 * Generate the result of the metric assessment for one specific metric
	 *
	 * @param historyAccessOption the branch and timestamp to use when accessing history.
	 * @throws BadRequestException                   if the threshold could not be evaluated.
	 * @throws MetricThresholdConfigurationException if the threshold configuration could not be evaluated.
	 */
	public Optional<MetricAssessment> computeSingleAssessment(String uniformPath,
															  MetricThresholdIdentifier thresholdIdentifier,
															  HistoryAccessOption historyAccessOption)
		throws StorageException, BadRequestException, MetricThresholdConfigurationException {

		MetricThresholdConfigurationInterval thresholdConfigurationInterval = ProjectThresholdConfigurationUtils
			.getConfigurationInterval(thresholdConfigurationName, evaluationDate, storageInfo);
		CCSMAssert.isNotNull(thresholdConfigurationInterval);

		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(storageInfo, uniformPath,
			currentUser);

		// No baseline is set here, so the single assessment is computed without a baseline option.
		evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);

		// Same rule as the group computation: an absent directory entry gives an empty Optional,
		// not an error.
		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			return Optional.empty();
		}
		return Optional.of(createMetricAssessmentResult(thresholdConfigurationInterval, evaluationContext,
			thresholdIdentifier));
	}

	/**
	 * Creates an assessment over all threshold groups for a given path.
	 */
	private List<GroupAssessment> createMetricGroupAssessmentResult(
		MetricThresholdConfigurationInterval thresholdConfigurationInterval,
		IMetricEvaluationContext evaluationContext) throws BadRequestException,
		MetricThresholdConfigurationException {
		List<GroupAssessment> transformed = new ArrayList<>();

		// Groups are resolved transitively from the configuration at the evaluation date, and the
		// output keeps their order. An empty group list yields an empty result.
		List<MetricThresholdGroup> thresholdGroups = thresholdConfigurationInterval
			.getConfigurationAtDate(evaluationDate).computeTransitiveMetricThresholdGroups();

		// for all groups in the configuration
		for (MetricThresholdGroup thresholdGroup : thresholdGroups) {
			// -> create an assessment for that group
			GroupAssessment metricGroupAssessment = createMetricGroupAssessment(
				thresholdConfigurationInterval, thresholdGroup, evaluationContext);

			transformed.add(metricGroupAssessment);
		}
		return transformed;
	}

	/**
	 * Aggregates all thresholds in a certain group with their dominant color.
	 */
	private GroupAssessment createMetricGroupAssessment(
		MetricThresholdConfigurationInterval thresholdConfigurationInterval,
		MetricThresholdGroup thresholdGroup, IMetricEvaluationContext evaluationContext)
		throws BadRequestException, MetricThresholdConfigurationException {
		List<MetricAssessment> thresholdAssessments = new ArrayList<>();

		// iterate over all thresholds in a group
		for (MetricThreshold metricThreshold : thresholdGroup.getMetricThresholdList()) {
			// -> create a MetricAssessment for the metricValue+threshold-layer
			MetricAssessment thresholdAssessment = createMetricAssessmentResult(thresholdConfigurationInterval,
				evaluationContext, metricThreshold, thresholdGroup);

			thresholdAssessments.add(thresholdAssessment);
		}

		// aggregate the colors of the threshold assessments -> get the color of the group
		ETrafficLightColor groupRating = aggregateToGroupAssessment(thresholdAssessments);

		return new GroupAssessment(thresholdGroup.getName(), groupRating, thresholdAssessments);
	}

	/**
	 * Create a MetricAssessment for the layer for a given metric value and threshold.
	 */
	private MetricAssessment createMetricAssessmentResult(
		MetricThresholdConfigurationInterval thresholdConfigurationInterval,
		IMetricEvaluationContext evaluationContext, MetricThreshold metricThreshold,
		MetricThresholdGroup metricThresholdGroup) throws BadRequestException,
		MetricThresholdConfigurationException {
		MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(metricThresholdGroup,
			metricThreshold);
		return createMetricAssessmentResult(thresholdConfigurationInterval, evaluationContext,
			thresholdIdentifier);
	}

	/**
	 * Create a MetricAssessment for the layer for a given metric value and threshold identified by
	 * metricThresholdIdentifier
	 */
	private MetricAssessment createMetricAssessmentResult(
		MetricThresholdConfigurationInterval thresholdConfigurationInterval,
		IMetricEvaluationContext evaluationContext,
		MetricThresholdIdentifier metricThresholdIdentifier) throws BadRequestException,
		MetricThresholdConfigurationException {
		// A threshold that cannot be evaluated at the evaluation date is a client error naming the
		// threshold and group. That aborts the whole assessment, not just this metric.
		Optional<EvaluatedMetricThreshold> evaluatedMetricThreshold = thresholdConfigurationInterval
			.evaluateThresholdWithDefaultLogic(metricThresholdIdentifier.getThresholdDisplayName(),
				metricThresholdIdentifier.getGroupName(), evaluationDate);
		if (!evaluatedMetricThreshold.isPresent()) {
			throw new BadRequestException("Evaluation of threshold failed: "
				+ metricThresholdIdentifier.getThresholdDisplayName() + " of group "
				+ metricThresholdIdentifier.getGroupName());
		}

		try {
			return createMetricAssessment(evaluationContext, evaluatedMetricThreshold.get());
		} catch (StorageException e) {
			// Storage failures while reading metric values are rethrown as BadRequestException.
			// That ends the whole group computation, unlike a missing metric, which gets a
			// placeholder.
			throw new BadRequestException("Assessment computation failed", e);
		}
	}

	private MetricAssessment createMetricAssessment(
		IMetricEvaluationContext evaluationContext,
		EvaluatedMetricThreshold threshold) throws StorageException {
		// get metric data
		String metricName = threshold.getMetricName();
		Optional<MetricDirectorySchemaEntry> metricDirectorySchemaEntry = evaluationContext
			.getMetricDirectorySchemaEntry(threshold);
		// If the metric is absent from the schema, an UNKNOWN placeholder is produced without
		// logging. If only the value is absent at the current commit, the placeholder is produced
		// and an error is logged with the path.
		if (!metricDirectorySchemaEntry.isPresent()) {
			return createAssessmentForUnavailableMetric(metricName, threshold, "Metric not available");
		}

		// get current metric value
		IMetricValue<?> currentValue = MetricValueBase.createWithOptional(metricDirectorySchemaEntry.get(),
			evaluationContext.getMetricValueAtCurrentHistoryAccessOption(threshold));
		if (!currentValue.isValuePresent()) {
			String message = String.format("Metric '%s' not available for path: %s", metricName,
				evaluationContext.getThresholdPath(threshold));
			logger.error(message);
			return createAssessmentForUnavailableMetric(metricName, threshold, message);
		}

		// get baseline metric value
		IMetricValue<?> baselineValue = MetricValueBase.createWithOptional(metricDirectorySchemaEntry.get(),
			evaluationContext.getMetricValueAtBaselineHistoryAccessOption(threshold));

		return createMetricAssessment(threshold, currentValue, baselineValue);
	}

	/**
	 * Create an assessment for a metric and threshold based on it's current and baseline value.
	 */
	private static MetricAssessment createMetricAssessment(
		EvaluatedMetricThreshold threshold,
		IMetricValue<?> currentValue,
		IMetricValue<?> baselineValue) {

		CCSMAssert.isNotNull(threshold);
		// Callers must filter out absent current values first; the placeholder path handles those.
		CCSMAssert.isTrue(currentValue.isValuePresent(), "value is missing");

		// The computation strategy is chosen from the current value's type. The baseline value is
		// assumed to have a compatible raw type.
		IMetricComputation<?> computationLogic = MetricComputationBase.createInstance(currentValue);

		ETrend trend = computationLogic.computeTrend(threshold, currentValue.getRawValue(),
			baselineValue.getOrNull());
		String trendDeltaText = computationLogic.computeTrendDeltaText(currentValue.getRawValue(),
			baselineValue.getOrNull());
		ETrafficLightColor metricRating = computationLogic.computeMetricRating(threshold,
			currentValue.getRawValue());

		return new MetricAssessment(currentValue, metricRating, trend, trendDeltaText, threshold);
	}

	/**
	 * Create an assessment for unavailable metric
	 */
	private static MetricAssessment createAssessmentForUnavailableMetric(
		String metricName,
		EvaluatedMetricThreshold metricThreshold, String assessmentDescription) {
		// Placeholder with a numeric SUM type, no properties, value texts "0", trend NA, color
		// UNKNOWN and delta text "-". These keep missing metrics renderable alongside real ones.
		return new MetricAssessment(metricName, assessmentDescription, EMetricValueType.NUMERIC,
			MetricDirectorySchemaEntry.EAggregation.SUM, EnumSet.noneOf(EMetricProperty.class), null, "0", "0",
			ETrend.NA, ETrafficLightColor.UNKNOWN, "-", false, metricThreshold);
	}

	/**
	 * Aggregates a list of {@link MetricAssessment}s to the aggregated color of all.
	 */
	private static ETrafficLightColor aggregateToGroupAssessment(List<MetricAssessment> metrics) {

		return metrics.stream()
			.map(MetricAssessment::getRating)
			.reduce(ETrafficLightColor.UNKNOWN, ETrafficLightColor::getDominantColor);
	}
}
