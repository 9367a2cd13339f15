package com.melnevo.index.notifications;

/** Whether a metric value violates a threshold at one point in time. */
public enum EThresholdViolationResult {

	/** The value violates the threshold. */
	VIOLATION,

	/** The value does not violate the threshold (or value or threshold are unknown). */
	NO_VIOLATION
}
