package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

/** A metric notification rule that matched a commit, with the violation it found. */
public class MetricNotificationRuleToViolationInfo {

	/** The rule. */
	private final MetricNotificationRule rule;

	/** The violation found by the rule. */
	private final NotificationThresholdViolationInfo info;

	/** Constructor. */
	public MetricNotificationRuleToViolationInfo(MetricNotificationRule rule, NotificationThresholdViolationInfo info) {
		this.rule = rule;
		this.info = info;
	}

	/** Returns the rule. */
	public MetricNotificationRule getRule() {
		return rule;
	}

	/** Returns the violation found by the rule. */
	public NotificationThresholdViolationInfo getInfo() {
		return info;
	}
}
