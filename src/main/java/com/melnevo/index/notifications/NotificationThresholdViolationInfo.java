package com.melnevo.index.notifications;

/**
 * How the violation of a threshold by a metric changed with a commit: the result and the values and thresholds
 * before (at the parent commit) and after the commit. Values and thresholds are null where unknown.
 */
public class NotificationThresholdViolationInfo {

	/** How the violation changed. */
	private final ENotificationThresholdViolationResult result;

	/** The metric value before the commit. */
	private final Double previousValue;

	/** The threshold before the commit. */
	private final Double previousThreshold;

	/** The metric value after the commit. */
	private final Double currentValue;

	/** The threshold after the commit. */
	private final Double currentThreshold;

	/** Constructor. */
	public NotificationThresholdViolationInfo(ENotificationThresholdViolationResult result, Double previousValue,
			Double previousThreshold, Double currentValue, Double currentThreshold) {
		this.result = result;
		this.previousValue = previousValue;
		this.previousThreshold = previousThreshold;
		this.currentValue = currentValue;
		this.currentThreshold = currentThreshold;
	}

	/** Returns whether the commit newly violated the threshold, which is what a notification is sent for. */
	public boolean isViolated() {
		return result == ENotificationThresholdViolationResult.NEW_VIOLATION;
	}

	/** Returns how the violation changed. */
	public ENotificationThresholdViolationResult getResult() {
		return result;
	}

	/** Returns the metric value before the commit. */
	public Double getPreviousValue() {
		return previousValue;
	}

	/** Returns the threshold before the commit. */
	public Double getPreviousThreshold() {
		return previousThreshold;
	}

	/** Returns the metric value after the commit. */
	public Double getCurrentValue() {
		return currentValue;
	}

	/** Returns the threshold after the commit. */
	public Double getCurrentThreshold() {
		return currentThreshold;
	}
}
