package com.melnevo.index.notifications;

/** Whether a metric value violates a threshold at one point in time, with the value and the threshold. */
public class ThresholdViolationInfo {

	/** Whether the threshold is violated. */
	private EThresholdViolationResult result;

	/** The metric value (null if unknown). */
	private final Double value;

	/** The threshold (null if unknown). */
	private final Double threshold;

	/** Constructor. */
	public ThresholdViolationInfo(EThresholdViolationResult result, Double value, Double threshold) {
		this.result = result;
		this.value = value;
		this.threshold = threshold;
	}

	/** Returns an info without violation, value and threshold. */
	public static ThresholdViolationInfo createNoViolationInfo() {
		return new ThresholdViolationInfo(EThresholdViolationResult.NO_VIOLATION, null, null);
	}

	/** Returns whether the threshold is violated. */
	public EThresholdViolationResult getResult() {
		return result;
	}

	/** Sets whether the threshold is violated. */
	public void setViolated(boolean violated) {
		if (violated) {
			result = EThresholdViolationResult.VIOLATION;
		} else {
			result = EThresholdViolationResult.NO_VIOLATION;
		}
	}

	/** Returns the metric value (null if unknown). */
	public Double getValue() {
		return value;
	}

	/** Returns the threshold (null if unknown). */
	public Double getThreshold() {
		return threshold;
	}
}
