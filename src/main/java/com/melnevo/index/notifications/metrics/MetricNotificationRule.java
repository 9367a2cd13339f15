package com.melnevo.index.notifications.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.Serializable;
import java.util.HashSet;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.data.User;

/**
 * Rule which can be defined by a user to track threshold violations of changed metrics.
 */
public class MetricNotificationRule implements INotificationRule, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String RULE_NAME_PROPERTY = "ruleName";

	private static final String PROJECT_NAME_PROPERTY = "projectName";

	private static final String METRIC_NAME_PROPERTY = "metricName";

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	private static final String THRESHOLD_VALUE_PROPERTY = "thresholdValue";

	private static final String CURRENT_USER_PROPERTY = "currentUser";

	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	@JsonProperty(PROJECT_NAME_PROPERTY)
	private final String projectName;

	@JsonProperty(METRIC_NAME_PROPERTY)
	private final String metricName;

	@JsonProperty(THRESHOLD_VALUE_PROPERTY)
	private final String thresholdValue;

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	@Nullable
	private final String uniformPath;

	@JsonProperty(CURRENT_USER_PROPERTY)
	private final User currentUser;

	/**
	 * Used by Jackson; uniformPath may be null, every other field is taken as given.
	 */
	@JsonCreator
	protected MetricNotificationRule(
			@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(PROJECT_NAME_PROPERTY) String projectName,
			@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
			@JsonProperty(THRESHOLD_VALUE_PROPERTY) String thresholdValue,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(CURRENT_USER_PROPERTY) User currentUser) {
		this.ruleName = ruleName;
		this.projectName = projectName;
		this.metricName = metricName;
		this.thresholdValue = thresholdValue;
		this.uniformPath = uniformPath;
		this.currentUser = currentUser;
	}

	/**
	 * Checks whether the metric of this rule violates its threshold in the given commit.
	 * 
	 * @param notificationContext
	 *            the commit checked by this rule
	 * @return the threshold violation info
	 * @throws InvalidNotificationRuleException
	 *             if the metric is not found or the rule contains an unsupported value type
	 */
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		// The schema of the rule's path decides whether the metric is treated as assessment or
		// numeric.
		MetricDirectorySchema schema = ResourceServiceBase.getMetricDirectorySchema(uniformPath,
				notificationContext.getProjectStorageSystem());

		int entryValuePosition = schema.getValuePosition(metricName);
		// A negative position means the metric does not exist on this path, which makes the rule
		// unusable rather than unviolated.
		if (entryValuePosition < 0) {
			throw new InvalidNotificationRuleException(this, "Could not find the metric '" + metricName
					+ "' on the path '" + uniformPath + "'.");
		}
		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(entryValuePosition);

		EMetricValueType valueType = schemaEntry.getValueType();
		if (valueType == EMetricValueType.ASSESSMENT) {
			return matchesAssessment(notificationContext);
		} else if (valueType == EMetricValueType.NUMERIC) {
			return matchesNumeric(notificationContext);
		}
		// Value types other than ASSESSMENT and NUMERIC cannot be evaluated by this rule.
		throw new InvalidNotificationRuleException(this, "Rule contains unsupported value type: '" + valueType + "'.");
	}

	/**
	 * Computes whether the given numeric metric violates the notification rule.
	 * 
	 * @return Details of the violation if a hit, or an
	 *         "{@link NotificationThresholdViolationInfo#isViolated() unviolated}" object otherwise
	 * @throws StorageException
	 */
	private NotificationThresholdViolationInfo matchesNumeric(NotificationContext notificationContext)
			throws StorageException {
		NotificationThresholdViolationChecker valueChecker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>(), currentUser);
		// A numeric rule holds a single number, for example "12.5"; a non-numeric text throws
		// NumberFormatException, which is not an InvalidNotificationRuleException.
		return valueChecker.doesViolateConstantThreshold(getThresholdAsDouble(), ENotificationThresholdType.VALUE);
	}

	/**
	 * Computes whether the given assessment metric violates the notification rule.
	 * <p>
	 * First, we check whether the result has become assessed red. If not, we check wether it has become yellow.
	 * Otherwise, we have not violated the notification rule since previously, the result was already green/unassessed.
	 * 
	 * @return Details of the violation if a hit, or an
	 *         "{@link NotificationThresholdViolationInfo#isViolated() unviolated}" object otherwise
	 * @throws StorageException
	 * @throws InvalidNotificationRuleException
	 */
	private NotificationThresholdViolationInfo matchesAssessment(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		NotificationThresholdViolationChecker checker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>(), currentUser);
		// Red is checked first so a change to red is reported as red even though it also passes
		// the yellow threshold.
		NotificationThresholdViolationInfo redInfo = checker.doesViolateConstantThreshold(extractRedThreshold(),
				ENotificationThresholdType.RED);
		if (redInfo.isViolated()) {
			return redInfo;
		}

		return checker.doesViolateConstantThreshold(extractYellowThreshold(), ENotificationThresholdType.YELLOW);
	}

	/** Returns the value-based threshold */
	private Double getThresholdAsDouble() {
		return Double.parseDouble(thresholdValue.trim());
	}

	/** Extracts the red threshold. */
	private Double extractRedThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.RED);
	}

	/** Extracts the yellow threshold. */
	private Double extractYellowThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.YELLOW);
	}

	/**
	 * Extract threshold out of thresholdValue.
	 * 
	 * @param thresholdType
	 *            which threshold to extract
	 * @return extracted threshold
	 * @throws InvalidNotificationRuleException
	 *             if thresholdValue has invalid format
	 */
	private double extractThresholdValue(ENotificationThresholdType thresholdType)
			throws InvalidNotificationRuleException {
		// Expected format has at least two comma-separated numbers; the first is read as red and
		// the second as yellow, so "0.8, 0.5" gives red 0.8 and yellow 0.5. Extra parts are
		// ignored.
		String[] splitThreshold = thresholdValue.split(",");

		// Fewer than two parts, such as "0.5", makes the rule invalid for assessment metrics.
		if (splitThreshold.length < 2) {
			throw new InvalidNotificationRuleException(this, "Threshold value '" + thresholdValue
					+ "' does not have the desired format: (<yellow threshold>, <red threshold>)");
		}

		switch (thresholdType) {
		case RED:
			// A part that is not a number throws NumberFormatException rather than
			// InvalidNotificationRuleException.
			return Double.parseDouble(splitThreshold[0].trim());
		case YELLOW:
			return Double.parseDouble(splitThreshold[1].trim());
		default:
			throw new InvalidNotificationRuleException(this, "Threshold type '" + thresholdType + "' is not supported.");
		}
	}

	/**
	 * Returns the absolute path of the metric.
	 * 
	 * @return uniformPath
	 */
	public String getPath() {
		return uniformPath;
	}

	/**
	 * Returns the name of the project to track.
	 * 
	 * @return project name
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * Returns the name of the metric to track.
	 * 
	 * @return metric name
	 */
	public String getMetricName() {
		return metricName;
	}

	/**
	 * Returns the threshold value of the tracked metric.
	 * 
	 * @return threshold
	 */
	public String getThresholdValue() {
		return thresholdValue;
	}

	/**
	 * Returns the rule name
	 * 
	 * @return rule name
	 */
	@Override
	public String getRuleName() {
		return ruleName;
	}
}
