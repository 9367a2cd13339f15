package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;

import java.io.Serializable;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Global rule that tracks a metric of a project against a constant threshold. Such rules are
 * defined by an administrator (not per user) and trigger a project notification when the metric
 * violates, or stops violating, the threshold.
 */
public class ProjectNotificationRule implements INotificationRule, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #ruleName}. */
	protected static final String RULE_NAME_PROPERTY = "ruleName";

	/** JSON property of {@link #projectName}. */
	protected static final String PROJECT_NAME_PROPERTY = "projectName";

	/** JSON property of {@link #metricName}. */
	protected static final String METRIC_NAME_PROPERTY = "metricName";

	/** JSON property of {@link #thresholdValue}. */
	protected static final String THRESHOLD_VALUE_PROPERTY = "thresholdValue";

	/** The name of the rule. */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	/** The project whose metric is tracked. */
	@JsonProperty(PROJECT_NAME_PROPERTY)
	private final String projectName;

	/** The tracked metric. */
	@JsonProperty(METRIC_NAME_PROPERTY)
	private final String metricName;

	/** The constant threshold, as entered by the user; may be null for subclasses. */
	@JsonProperty(THRESHOLD_VALUE_PROPERTY)
	private final String thresholdValue;

	/** Constructor, also used by Jackson. */
	@JsonCreator
	public ProjectNotificationRule(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(PROJECT_NAME_PROPERTY) String projectName,
			@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
			@JsonProperty(THRESHOLD_VALUE_PROPERTY) String thresholdValue) {
		this.ruleName = ruleName;
		this.projectName = projectName;
		this.metricName = metricName;
		this.thresholdValue = thresholdValue;
	}

	/**
	 * Checks that the rule can be evaluated: it needs a name, a project, a metric and a numeric
	 * constant threshold.
	 */
	public void checkValidity() throws InvalidNotificationRuleException {
		checkNotEmpty(ruleName, "rule name");
		checkNotEmpty(projectName, "project name");
		checkNotEmpty(metricName, "metric name");
		checkThreshold();
	}

	/** Checks that the constant threshold is a number. */
	protected void checkThreshold() throws InvalidNotificationRuleException {
		checkNotEmpty(thresholdValue, "threshold value");
		try {
			Double.parseDouble(thresholdValue.trim());
		} catch (NumberFormatException e) {
			throw new InvalidNotificationRuleException(this,
					"Threshold value '" + thresholdValue + "' is not a number.");
		}
	}

	/** Throws an {@link InvalidNotificationRuleException} if the given value is empty. */
	protected void checkNotEmpty(String value, String description) throws InvalidNotificationRuleException {
		if (StringUtils.isEmpty(value) || value.trim().isEmpty()) {
			throw new InvalidNotificationRuleException(this, "The " + description + " is missing.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getRuleName() {
		return ruleName;
	}

	/** Returns the name of the tracked project. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the name of the tracked metric. */
	public String getMetricName() {
		return metricName;
	}

	/**
	 * Returns the name under which the tracked metric is shown in notifications. The rule stores
	 * only the metric name, so this is the metric name.
	 */
	@JsonIgnore
	public String getMetricDisplayName() {
		return metricName;
	}

	/** Returns the constant threshold as entered, or null. */
	public String getThresholdValue() {
		return thresholdValue;
	}
}
