package com.melnevo.index.notifications;

import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Checks if the current metric value at a specific commit violates the given
 * constant threshold values or if metric thresholds are violated, but needs to
 * know the previous and current state.
 * 
 * The history access options for the current and the previous state are
 * prepared from the scheduling commit on construction. The assessment
 * specification can be set after instantiation via
 * {@link NotificationThresholdViolationChecker#setAssessmentSpecification(EAssessmentSpecification)}.
 */
public class NotificationThresholdViolationChecker {

	/** The metric name. */
	private final String metricName;

	/** The file prefix. */
	private final String subPath;

	/** Source of the respective metric thresholds. */
	private final EMetricSchemaSource metricSchemaSource;

	/** Notification Context. */
	private final NotificationContext notificationContext;

	/** The metric evaluation context (containing the metric evaluators). */
	private final IMetricEvaluationContext metricEvaluationContext;

	/** The assessment specification. */
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/** History access option to read the current metric values from the index. */
	protected HistoryAccessOption currentHistoryAccessOption;

	/**
	 * History access option to read metric values, or thresholds of the
	 * previous revision from the index.
	 */
	protected HistoryAccessOption previousValueHistoryAccessOption;

	/** The evaluation options applied to the checked threshold. */
	private Set<EThresholdEvaluationOption> evaluationOptions;

	/**
	 * Instantiates a new notification thresholdes violation checker.
	 *
	 * @param notificationContext
	 *            the notification context
	 * @throws StorageException
	 */
	public NotificationThresholdViolationChecker(String metricName, String subPath,
			NotificationContext notificationContext, Set<EThresholdEvaluationOption> evaluationOptions, User currentUser) throws StorageException {
		this.metricName = metricName;
		this.subPath = subPath;
		this.notificationContext = notificationContext;
		this.evaluationOptions = evaluationOptions;
		// Created with an empty uniform path. The per-metric path is supplied at each lookup via
		// getThresholdPath(subPath). This runs from the constructor, so an override sees
		// metricSchemaSource still unset.
		this.metricEvaluationContext = createMetricEvaluationContext(notificationContext, "", currentUser);

		// Must run before the two setters below, which hand these options to the evaluation
		// context.
		prepareHistoryAccessOptions();

		metricEvaluationContext.setCurrentHistoryAccessOption(currentHistoryAccessOption);
		metricEvaluationContext.setBaselineHistoryAccessOption(previousValueHistoryAccessOption);

		// Derived from the sub-path. Nothing earlier in the constructor reads it.
		this.metricSchemaSource = EMetricSchemaSource.determineFromSubPath(subPath);
	}

	/** Prepares the HistoryAccessOptions to read values from the index. */
	protected void prepareHistoryAccessOptions() throws StorageException {

		CommitDescriptor scheduledCommit = notificationContext.getCommit();
		// Both states are read by timestamp on the respective commit's branch.
		currentHistoryAccessOption = retrieveHistoryAccessOption(scheduledCommit);

		CommitDescriptorIndex commitDescriptorIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(scheduledCommit);

		// Only the first parent is compared against. When the commit is unknown to the index or
		// has no parent, both options point at the same state.
		if (parentedCommit != null && parentedCommit.getFirstParentCommit() != null) {
			CommitDescriptor parentCommit = parentedCommit.getFirstParentCommit();
			previousValueHistoryAccessOption = retrieveHistoryAccessOption(parentCommit);
		} else {
			// In case that there is no previous commit, use the current commit.
			previousValueHistoryAccessOption = retrieveHistoryAccessOption(scheduledCommit);
		}
	}

	/** Creates a {@link HistoryAccessOption} for the given commit. */
	private static HistoryAccessOption retrieveHistoryAccessOption(CommitDescriptor commit) {
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Returns the assessment specification. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Sets the assessment specification. */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/**
	 * Creates and returns the {@link IMetricEvaluationContext}.
	 */
	protected IMetricEvaluationContext createMetricEvaluationContext(NotificationContext notificationContext,
																	 String uniformPath, User currentUser) throws StorageException {
		return new MetricEvaluationContext(notificationContext, uniformPath, notificationContext.getLogger(),
				currentUser);
	}

	/**
	 * Checks if the metric value violates the given threshold.
	 * 
	 * @param thresholdValue
	 *            the threshold value.
	 * @param thresholdType
	 *            the threshold type (red or yellow).
	 * @throws StorageException
	 *             if anything goes wrong retrieving values from the storage.
	 */
	public NotificationThresholdViolationInfo doesViolateConstantThreshold(Double thresholdValue,
                                                                           ENotificationThresholdType thresholdType) throws StorageException {

		// Both states are checked against the same constant. The previous state must come first to
		// match the argument order of the result combination.
		ThresholdViolationInfo previousInfo = doesMetricAtTimeViolateThreshold(previousValueHistoryAccessOption,
				thresholdValue, thresholdType);
		ThresholdViolationInfo currentInfo = doesMetricAtTimeViolateThreshold(currentHistoryAccessOption, thresholdValue,
				thresholdType);

		return createNotificationThresholdViolationInfo(previousInfo, currentInfo);
	}

	/**
	 * Evaluates whether the metric value violates one of the given thresholds.
	 * <p>
	 * <b>Note:</b> Both thresholds have to be configured in the given
	 * thresholdConfigurationName for this to work.
	 * </p>
	 * 
	 * @param thresholdDisplayName
	 *            The name of the threshold.
	 * 
	 * @param thresholdGroupName
	 *            The group of thresholds (metric, custom etc.) that is checked.
	 * @throws MetricThresholdConfigurationException
	 *             if anything goes wrong in the configuration of the threshold.
	 * @throws StorageException
	 *             if anything goes wrong retrieving values from the storage.
	 */
	public NotificationThresholdViolationInfo doesViolateTimeDependentThreshold(String configurationName,
			String thresholdDisplayName, String thresholdGroupName, ENotificationThresholdType thresholdType)
			throws MetricThresholdConfigurationException, StorageException {

		// The threshold is re-evaluated at each timestamp. This way a threshold change between the
		// parent and the commit is taken into account.
		ThresholdViolationInfo previousInfo = doesViolateThresholdAtTime(configurationName,
				previousValueHistoryAccessOption, thresholdDisplayName, thresholdGroupName, thresholdType);
		ThresholdViolationInfo currentInfo = doesViolateThresholdAtTime(configurationName,
				currentHistoryAccessOption, thresholdDisplayName, thresholdGroupName, thresholdType);

		return createNotificationThresholdViolationInfo(previousInfo, currentInfo);
	}

	/**
	 * Collects the violation information at the previous time and the the
	 * current time and creates a
	 * {@link NotificationThresholdViolationInfo} object.
	 */
	private static NotificationThresholdViolationInfo createNotificationThresholdViolationInfo(
			ThresholdViolationInfo previousInfo, ThresholdViolationInfo currentInfo) {
		// Argument order is previous, then current. Swapping them would reverse the reported
		// transition.
		ENotificationThresholdViolationResult result = ENotificationThresholdViolationResult
				.determineResult(previousInfo.getResult(), currentInfo.getResult());
		return new NotificationThresholdViolationInfo(result, previousInfo.getValue(), previousInfo.getThreshold(),
				currentInfo.getValue(), currentInfo.getThreshold());
	}

	/**
	 * Evaluates whether the metric value violates a threshold at the time
	 * belonging to the specified access option.
	 * <p>
	 * <b>Note:</b> A threshold has to be configured in the given
	 * thresholdConfigurationName for this to work.
	 * </p>
	 * 
	 * @param thresholdDisplayName
	 *            The name of the threshold.
	 * 
	 * @param thresholdGroupName
	 *            The group of thresholds (metric, custom etc.) that is checked.
	 * @throws StorageException
	 */
	private ThresholdViolationInfo doesViolateThresholdAtTime(String configurationName,
			HistoryAccessOption historyAccessOption, String thresholdDisplayName, String thresholdGroupName,
			ENotificationThresholdType thresholdType) throws MetricThresholdConfigurationException, StorageException {

		// The history timestamp selects the threshold configuration interval that was valid at
		// that time.
		Double evaluatedThreshold = getEvaluatedThresholdValue(new Date(historyAccessOption.getTimestamp()),
				configurationName, thresholdDisplayName, thresholdGroupName, thresholdType);

		return doesMetricAtTimeViolateThreshold(historyAccessOption, evaluatedThreshold, thresholdType);
	}

	/**
	 * Evaluates, whether the metric value at the history stamp defined by the
	 * access option exceeds the given thresholdValue.
	 */
	private ThresholdViolationInfo doesMetricAtTimeViolateThreshold(HistoryAccessOption historyAccessOption,
			Double thresholdValue, ENotificationThresholdType thresholdType) throws StorageException {
		Optional<Object> metricValue = getMetricEvaluationContext().getMetricValue(metricName,
				getMetricEvaluationContext().getThresholdPath(subPath), metricSchemaSource, historyAccessOption);

		// A missing metric or threshold value is not an error. It is logged and treated as no
		// violation, which also covers a previous commit without data.
		if (!metricValue.isPresent()) {
			logMissingMetricValueAtTime(historyAccessOption);
			return ThresholdViolationInfo.createNoViolationInfo();
		}
		if (thresholdValue == null) {
			logMissingThresholdValueAtTime(historyAccessOption);
			return ThresholdViolationInfo.createNoViolationInfo();
		}

		return createThresholdViolationInfo(metricValue.get(), thresholdValue, thresholdType);
	}

	/**
	 * Logs a message that the threshold value is missing at the given
	 * historyAccessOption
	 */
	protected void logMissingThresholdValueAtTime(HistoryAccessOption historyAccessOption) {
		logMissingValueAtTime(historyAccessOption, "threshold value");
	}

	/**
	 * Logs a message that the metric value is missing at the given
	 * historyAccessOption
	 */
	protected void logMissingMetricValueAtTime(HistoryAccessOption historyAccessOption) {
		logMissingValueAtTime(historyAccessOption, "metric value");
	}

	/**
	 * Logs a message that some value (identified by the valueText) at the given
	 * historyAccessOption is missing.
	 */
	private void logMissingValueAtTime(HistoryAccessOption historyAccessOption, String valueText) {
		notificationContext.getLogger().warn("Could not find " + valueText + " for metric '" + metricName
				+ "' at timestamp '" + historyAccessOption.getTimestamp() + "' on branch '"
				+ historyAccessOption.getBranchName() + "'.");
	}

	/**
	 * Evaluates whether the rawValue violates the given threshold.
	 * <p>
	 * <b>Note: </b> This method checks the {@link IMetricValue} of a resource,
	 * it does not load the threshold from a specific threshold configuration.
	 * </p>
	 * 
	 * @param rawValue
	 *            Current metric value.
	 * @param thresholdValue
	 *            Threshold limit to check.
	 */
	private ThresholdViolationInfo createThresholdViolationInfo(Object rawValue, Double thresholdValue,
			ENotificationThresholdType thresholdType) throws StorageException {
		// Without the schema entry, the raw value cannot be interpreted. This case throws, unlike
		// a missing value.
		MetricDirectorySchemaEntry metricDirectorySchemaEntry = getMetricEvaluationContext()
				.getMetricDirectorySchemaEntry(metricName, metricSchemaSource)
				.orElseThrow(() -> new StorageException("Metric directory schema entry not available"));

		ETrafficLightColor color = thresholdType.getColor();
		IMetricValue<?> metricValue = MetricValueBase.createWithRawValue(metricDirectorySchemaEntry, rawValue);

		// The color selects which value is rated. An empty result is passed on as null.
		Optional<Double> value = metricValue.getValueAsDoubleForRating(color);

		// A threshold is built on the fly with this checker's assessment specification, evaluation
		// options and schema source. Only its limit comes from the caller.
		MetricThreshold threshold = new MetricThreshold(metricName);
		threshold.setAssessmentSpecification(assessmentSpecification);
		threshold.setEvaluationOptions(evaluationOptions);
		threshold.setMetricSchemaSource(metricSchemaSource);

		EvaluatedMetricThreshold evaluatedMetricThreshold = new EvaluatedMetricThreshold(threshold, DateUtils.getNow(),
				null, thresholdValue);

		IMetricComputation<?> metricComputation = MetricComputationBase.createInstance(metricValue);
		ETrafficLightColor metricRating = metricComputation.computeMetricRating(evaluatedMetricThreshold,
				value.orElse(null));

		// The initial NO_VIOLATION is overwritten below. Either a YELLOW or a RED rating marks a
		// violation, whatever thresholdType was requested.
		ThresholdViolationInfo info = new ThresholdViolationInfo(EThresholdViolationResult.NO_VIOLATION,
				value.orElse(null), thresholdValue);
		info.setViolated(CommonUtils.isOneOf(metricRating,
				new ETrafficLightColor[] { ETrafficLightColor.YELLOW, ETrafficLightColor.RED }));

		return info;
	}

	/**
	 * Returns the evaluated threshold according to the specified threshold
	 * type.
	 * 
	 * @throws MetricThresholdConfigurationException
	 *             if anything goes wrong in the configuration.
	 * @throws StorageException
	 *             if anything goes wrong retrieving values from the storage.
	 */
	private Double getEvaluatedThresholdValue(Date date, String thresholdConfigurationName,
			String thresholdDisplayName, String thresholdGroupName, ENotificationThresholdType thresholdType)
			throws MetricThresholdConfigurationException, StorageException {
		MetricThresholdConfigurationInterval thresholdConfigurationInterval = getConfigurationInterval(
				thresholdConfigurationName, date);
		Optional<EvaluatedMetricThreshold> evaluatedThreshold = thresholdConfigurationInterval
				.evaluateThresholdWithDefaultLogic(thresholdDisplayName, thresholdGroupName, date);
		// A missing configured threshold throws, unlike a missing threshold value, which only
		// logs.
		if (!evaluatedThreshold.isPresent()) {
			throw new MetricThresholdConfigurationException("Threshold is not present! Metric name: " + metricName
					+ ", configuration: " + thresholdConfigurationName);
		} else {
			switch (thresholdType) {
			case YELLOW:
				return evaluatedThreshold.get().getThresholdYellow();
			case RED:
				return evaluatedThreshold.get().getThresholdRed();
			// VALUE ends up here. Only RED and YELLOW have configured limits, so fixed values must
			// go through doesViolateConstantThreshold.
			default:
				CCSMAssert.fail("The threshold type '" + thresholdType + "' is none of the expected.");
				return null;
			}
		}
	}

	/**
	 * Returns the {@link MetricThresholdConfigurationInterval} for the
	 * threshold configuration at the given date.
	 * 
	 * @throws StorageException
	 *             if anything goes wrong retrieving values from the storage.
	 */
	protected MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
			Date date) throws StorageException {
		return ProjectThresholdConfigurationUtils.getConfigurationInterval(thresholdConfigurationName, date,
				notificationContext);
	}

	/**
	 * Returns metric evaluation context.
	 */
	protected IMetricEvaluationContext getMetricEvaluationContext() {
		return metricEvaluationContext;
	}
}
