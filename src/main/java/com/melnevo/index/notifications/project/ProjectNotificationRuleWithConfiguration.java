package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.InvalidNotificationRuleException;

/**
 * Project notification rule whose threshold is not a constant but is taken from a metric
 * threshold configuration, named by {@link #getThresholdConfigurationName()}.
 */
public class ProjectNotificationRuleWithConfiguration extends ProjectNotificationRule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #thresholdConfigurationName}. */
	private static final String THRESHOLD_CONFIGURATION_PROPERTY = "thresholdConfiguration";

	/** The threshold configuration that provides the threshold of the metric. */
	@JsonProperty(THRESHOLD_CONFIGURATION_PROPERTY)
	private final String thresholdConfigurationName;

	/** Constructor, also used by Jackson. */
	@JsonCreator
	public ProjectNotificationRuleWithConfiguration(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(PROJECT_NAME_PROPERTY) String projectName,
			@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
			@JsonProperty(THRESHOLD_CONFIGURATION_PROPERTY) String thresholdConfigurationName) {
		super(ruleName, projectName, metricName, null);
		this.thresholdConfigurationName = thresholdConfigurationName;
	}

	/** Requires the threshold configuration name instead of a constant threshold. */
	@Override
	protected void checkThreshold() throws InvalidNotificationRuleException {
		checkNotEmpty(thresholdConfigurationName, "threshold configuration");
	}

	/** Returns the name of the threshold configuration providing the threshold. */
	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}
}
