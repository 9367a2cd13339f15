package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The global project notification rules: those with a constant threshold and those whose
 * threshold comes from a threshold configuration.
 */
public class ProjectNotificationRules implements INotificationRules<ProjectNotificationRule>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #rulesWithConstantThreshold}. */
	private static final String CONSTANT_THRESHOLD_PROPERTY = "rulesWithConstantThreshold";

	/** JSON property of {@link #rulesWithThresholdFromConfiguration}. */
	private static final String CONFIGURATION_THRESHOLD_PROPERTY = "rulesWithThresholdFromConfiguration";

	/** Rules with a constant threshold. */
	@JsonProperty(CONSTANT_THRESHOLD_PROPERTY)
	private final List<ProjectNotificationRule> rulesWithConstantThreshold;

	/** Rules whose threshold comes from a threshold configuration. */
	@JsonProperty(CONFIGURATION_THRESHOLD_PROPERTY)
	private final List<ProjectNotificationRuleWithConfiguration> rulesWithThresholdFromConfiguration;

	/** Constructor, also used by Jackson; a missing list counts as empty. */
	@JsonCreator
	public ProjectNotificationRules(
			@JsonProperty(CONSTANT_THRESHOLD_PROPERTY) List<ProjectNotificationRule> rulesWithConstantThreshold,
			@JsonProperty(CONFIGURATION_THRESHOLD_PROPERTY) List<ProjectNotificationRuleWithConfiguration> rulesWithThresholdFromConfiguration) {
		this.rulesWithConstantThreshold = copyOrEmpty(rulesWithConstantThreshold);
		this.rulesWithThresholdFromConfiguration = copyOrEmpty(rulesWithThresholdFromConfiguration);
	}

	/** Returns a modifiable copy of the list, or an empty list for null. */
	private static <T> List<T> copyOrEmpty(List<T> list) {
		if (list == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(list);
	}

	/** Returns the rules with a constant threshold. */
	public List<ProjectNotificationRule> getRulesWithConstantThreshold() {
		return CollectionUtils.asUnmodifiable(rulesWithConstantThreshold);
	}

	/** Returns the rules whose threshold comes from a threshold configuration. */
	public List<ProjectNotificationRuleWithConfiguration> getRulesWithThresholdFromConfiguration() {
		return CollectionUtils.asUnmodifiable(rulesWithThresholdFromConfiguration);
	}

	/** Returns all rules, those with a constant threshold first. */
	@Override
	@JsonIgnore
	public UnmodifiableList<ProjectNotificationRule> getRules() {
		List<ProjectNotificationRule> rules = new ArrayList<>(rulesWithConstantThreshold);
		rules.addAll(rulesWithThresholdFromConfiguration);
		return CollectionUtils.asUnmodifiable(rules);
	}
}
