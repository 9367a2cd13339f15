package com.melnevo.index.notifications;

import com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification;
import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.EThresholdEvaluationOption;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.IMetricValue;
import com.melnevo.core.metrics.values.MetricValueBase;
import com.melnevo.core.user.User;
import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Encapsulates the logic for checking whether a specific metric value
 * (with an optional time dependent threshold) violates a threshold or whether
 * the value changes between the scheduled commit and the previous one
 * relative to a threshold (either constant or time dependent) together the
 * evaluated metric values and thresholds.
 */
public class NotificationThresholdViolationChecker {

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The metric name. */
	private final String metricName;

	/** The path on which the thresholds / metrics are retrieved. */
	private final @NonNull String subPath;

	/**
	 * Source for the metric directory schema entry.
	 */
	private final EMetricSchemaSource metricSchemaSource;

	/** The notification context. */
	private final NotificationContext notificationContext;

	/** The metric evaluation context. */
	private final IMetricEvaluationContext metricEvaluationContext;

	/** The assessment specification. */
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/** The history access option to read the current value of the metric. */
	protected HistoryAccessOption currentHistoryAccessOption;

	/** The history access option to read the previous value of the metric. */
	protected HistoryAccessOption previousValueHistoryAccessOption;

	/**
	 * The set of options which will be used while evaluating the threshold.
	 */
	private final Set<EThresholdEvaluationOption> evaluationOptions;

	/**
	 * @param metricName          The metric name.
	 * @param subPath             The path on which the thresholds / metrics are
	 *                            retrieved.
	 * @param notificationContext The notification context.
	 * @param currentUser         The user.
	 * @throws StorageException
	 */
	public NotificationThresholdViolationChecker(String metricName, @NonNull String subPath,
			NotificationContext notificationContext, Set<EThresholdEvaluationOption> evaluationOptions,
			User currentUser) throws StorageException {
		this.metricName = metricName;
		this.subPath = subPath;
		this.notificationContext = notificationContext;
		this.evaluationOptions = evaluationOptions;
		// The context must exist before the history options are prepared and set on it;
		// prepareHistoryAccessOptions itself only fills the fields.
		this.metricEvaluationContext = this.createMetricEvaluationContext(notificationContext, currentUser);
		this.prepareHistoryAccessOptions();
		this.metricEvaluationContext.setCurrentHistoryAccessOption(this.currentHistoryAccessOption);
		this.metricEvaluationContext.setBaselineHistoryAccessOption(this.previousValueHistoryAccessOption);
		this.metricSchemaSource = EMetricSchemaSource.determineFromSubPath(subPath);
	}

	/**
	 * Prepares the history access options. The current (given) commit is used to
	 * read the current value. The last one before the given commit is used to read
	 * the previous value.
	 *
	 * @throws StorageException
	 */
	protected void prepareHistoryAccessOptions() throws StorageException {
		CommitDescriptor scheduledCommit = this.notificationContext.getCommit();

		this.currentHistoryAccessOption = retrieveHistoryAccessOption(scheduledCommit);

		CommitDescriptorIndex commitDescriptorIndex = this.notificationContext.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// The commit may be absent from the index or have no parent, as for the first commit. Then
		// the previous value is read at the scheduled commit itself, so previous and current
		// values are the same.
		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(scheduledCommit);
		// Only the first parent is used, so for a merge commit the previous value comes from the
		// first parent's branch.
		if (parentedCommit != null && parentedCommit.getFirstParentCommit() != null) {
			CommitDescriptor parentCommit = parentedCommit.getFirstParentCommit();
			this.previousValueHistoryAccessOption = retrieveHistoryAccessOption(parentCommit);
		} else {
			this.previousValueHistoryAccessOption = retrieveHistoryAccessOption(scheduledCommit);
		}
	}

	/**
	 * Retrieves a {@link HistoryAccessOption} for the given commit.
	 */
	private static HistoryAccessOption retrieveHistoryAccessOption(CommitDescriptor commit) {
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/**
	 * Returns the assessment specification.
	 *
	 * @see com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification
	 */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Sets the assessment specification. */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/** Creates the metric evaluation context. */
	protected IMetricEvaluationContext createMetricEvaluationContext(NotificationContext notificationContext, User currentUser) {
		// The empty string is passed as the first argument to MetricEvaluationContext.
		return new MetricEvaluationContext("", new MetricDataRetrieverFactory(
				notificationContext.getProjectStorageSystem(),
				notificationContext.getGlobalStorageSystem(),
				currentUser,
				notificationContext.getSchemaRetrieverFactory()));
	}

	/**
	 * Checks whether the given constant threshold violates a metric.
	 */
	public NotificationThresholdViolationInfo doesViolateConstantThreshold(Double thresholdValue,
			ENotificationThresholdType thresholdType) throws StorageException {
		// The previous value is evaluated before the current one; both results are combined by
		// determineResult.
		ThresholdViolationInfo previousInfo = this.doesMetricViolateThreshold(
				this.previousValueHistoryAccessOption,
				thresholdValue,
				thresholdType);

		ThresholdViolationInfo currentInfo = this.doesMetricViolateThreshold(
				this.currentHistoryAccessOption,
				thresholdValue,
				thresholdType);

		return createNotificationThresholdViolationInfo(previousInfo, currentInfo);
	}

	/**
	 * Checks whether the given time dependent threshold violates a metric.
	 */
	public NotificationThresholdViolationInfo doesViolateTimeDependentThreshold(MetricThresholdConfiguration configuration,
			String thresholdDisplayName, String thresholdGroupName, ENotificationThresholdType thresholdType)
			throws MetricThresholdConfigurationException, StorageException {

		// The time dependent threshold is evaluated anew for each history point. Both calls throw
		// if the configuration yields no threshold.
		ThresholdViolationInfo previousInfo = this.doesViolateThreshold(
				configuration,
				this.previousValueHistoryAccessOption,
				thresholdDisplayName,
				thresholdGroupName,
				thresholdType);
		ThresholdViolationInfo currentInfo = this.doesViolateThreshold(
				configuration,
				this.currentHistoryAccessOption,
				thresholdDisplayName,
				thresholdGroupName,
				thresholdType);
		return createNotificationThresholdViolationInfo(previousInfo, currentInfo);
	}

	/**
	 * Creates a {@link NotificationThresholdViolationInfo}.
	 */
	private static NotificationThresholdViolationInfo createNotificationThresholdViolationInfo(
			ThresholdViolationInfo previousInfo, ThresholdViolationInfo currentInfo) {
		// The result depends on how the violation state changed between the previous and current
		// commit, not just on the current state.
		ENotificationThresholdViolationResult result = ENotificationThresholdViolationResult
				.determineResult(previousInfo.getResult(), currentInfo.getResult());

		return new NotificationThresholdViolationInfo(result, previousInfo.getValue(), previousInfo.getThreshold(),
				currentInfo.getValue(), currentInfo.getThreshold());
	}

	/**
	 * Checks whether the given time dependent threshold violates a metric at the
	 * given history access option. If no threshold can be found, an exception
	 * will be thrown.
	 */
	private ThresholdViolationInfo doesViolateThreshold(MetricThresholdConfiguration configuration,
			HistoryAccessOption historyAccessOption, String thresholdDisplayName,
			String thresholdGroupName, ENotificationThresholdType thresholdType)
			throws MetricThresholdConfigurationException, StorageException {

		Double evaluatedThreshold = this.getEvaluatedThresholdValue(
				configuration,
				thresholdDisplayName,
				thresholdGroupName,
				thresholdType);

		return doesMetricViolateThreshold(historyAccessOption, evaluatedThreshold, thresholdType);
	}

	/**
	 * Checks whether the threshold is violated. Will return a violation info with
	 * {@link EThresholdViolationResult#NO_VIOLATION} if either the metric value
	 * or the threshold value are not present.
	 */
	private ThresholdViolationInfo doesMetricViolateThreshold(HistoryAccessOption historyAccessOption,
			Double thresholdValue, ENotificationThresholdType thresholdType) throws StorageException {
		Optional<Object> metricValue = this.metricEvaluationContext.getMetricValue(
				this.metricName,
				this.metricEvaluationContext.getThresholdPath(subPath),
				this.metricSchemaSource,
				historyAccessOption);

		// A missing metric value or threshold is logged and treated as no violation, not as an
		// error. This way a gap in history cannot raise a notification.
		if (metricValue.isEmpty()) {
			this.logMissingMetricValueAtTime(historyAccessOption);
			return ThresholdViolationInfo.createNoViolationInfo();
		}

		if (thresholdValue == null) {
			logMissingThresholdValueAtTime(historyAccessOption);
			return ThresholdViolationInfo.createNoViolationInfo();
		}

		return this.createThresholdViolationInfo(metricValue.get(), thresholdValue, thresholdType);
	}

	/** Logs a warning because an expected threshold is not present. */
	protected void logMissingThresholdValueAtTime(HistoryAccessOption historyAccessOption) {
		this.logMissingValueAtTime(historyAccessOption, "threshold value");
	}

	/** Logs a warning because an expected metric value is not present. */
	protected void logMissingMetricValueAtTime(HistoryAccessOption historyAccessOption) {
		this.logMissingValueAtTime(historyAccessOption, "metric value");
	}

	/**
	 * Logs a warning with the metric name and history access option details and the
	 * value text specifying what value is missing.
	 */
	private void logMissingValueAtTime(HistoryAccessOption historyAccessOption, String valueText) {
		LOGGER.warn(
				"Could not find " + valueText + " for metric '" + this.metricName
						+ "' at timestamp '"
						+ historyAccessOption.getTimestamp()
						+ "' on branch '" + historyAccessOption.getBranchName() + "'.");
	}

	/** Creates a threshold violation info. */
	private ThresholdViolationInfo createThresholdViolationInfo(Object rawValue, Double thresholdValue,
			ENotificationThresholdType thresholdType) throws StorageException {
		// The schema entry is required to interpret the raw value; if it is missing, a
		// StorageException aborts the check.
		MetricDirectorySchemaEntry metricDirectorySchemaEntry = (MetricDirectorySchemaEntry) this.metricEvaluationContext
				.getMetricDirectorySchemaEntry(this.metricName, this.metricSchemaSource)
				.orElseThrow(() -> new StorageException("Metric directory schema entry not available"));

		// Compute metric for rating
		ETrafficLightColor color = thresholdType.getColor();
		IMetricValue<?> metricValue = MetricValueBase.createWithRawValue(metricDirectorySchemaEntry, rawValue);
		// The rating value may depend on the threshold colour and may be empty; it is stored as
		// null in the info.
		Optional<Double> value = metricValue.getValueAsDoubleForRating(color);

		MetricThreshold threshold = new MetricThreshold(metricName);
		threshold.setAssessmentSpecification(this.assessmentSpecification);
		threshold.setEvaluationOptions(evaluationOptions);
		threshold.setMetricSchemaSource(this.metricSchemaSource);

		// The threshold value is placed in the slot after the null argument regardless of whether
		// the type is YELLOW or RED, so the same number is compared under the chosen colour.
		EvaluatedMetricThreshold evaluatedMetricThreshold = new EvaluatedMetricThreshold(threshold, null,
				thresholdValue);

		IMetricComputation<?> metricComputation = MetricComputationBase
				.createInstance((IMetricValue<? extends Serializable>) metricValue);
		ETrafficLightColor metricRating = metricComputation.computeMetricRating(evaluatedMetricThreshold,
				metricValue.getRawValue());

		// The info starts as NO_VIOLATION, and setViolated then decides the actual state.
		ThresholdViolationInfo info = new ThresholdViolationInfo(EThresholdViolationResult.NO_VIOLATION, value.orElse(null),
				thresholdValue);
		// Both YELLOW and RED ratings count as violated, so a value passing only the yellow
		// threshold still counts.
		info.setViolated(CommonUtils.isOneOf(metricRating, ETrafficLightColor.YELLOW, ETrafficLightColor.RED));

		return info;
	}

	/** Retrieves the evaluated threshold value. */
	private Double getEvaluatedThresholdValue(MetricThresholdConfiguration configuration, String thresholdDisplayName,
			String thresholdGroupName, ENotificationThresholdType thresholdType) throws MetricThresholdConfigurationException {
		Optional<EvaluatedMetricThreshold> evaluatedThreshold = new MetricThresholdEvaluator(configuration)
				.evaluateThreshold(thresholdDisplayName, thresholdGroupName);

		if (evaluatedThreshold.isEmpty()) {
			throw new MetricThresholdConfigurationException("Threshold is not present! Metric name: " + this.metricName
					+ ", configuration: " + configuration.getName());
		}

		Double thresholdYellow;
		// The variable holds either the yellow or the red threshold, depending on thresholdType.
		switch (thresholdType) {
			case YELLOW:
				thresholdYellow = evaluatedThreshold.get().getThresholdYellow();
				break;
			case RED:
				thresholdYellow = evaluatedThreshold.get().getThresholdRed();
				break;
			default:
				// After the assertion, if execution continues, null is returned, which
				// doesMetricViolateThreshold treats as a missing threshold.
				CCSMAssert.fail("The threshold type '" + thresholdType + "' is none of the expected.");
				thresholdYellow = null;
		}
		return thresholdYellow;
	}

}
