package com.melnevo.index.notifications;

/** How the violation of a threshold changed from the previous to the current commit. */
public enum ENotificationThresholdViolationResult {

	/** The threshold is violated now, but was not before. */
	NEW_VIOLATION,

	/** The threshold was violated before and still is. */
	PERSISTING_VIOLATION,

	/** The threshold was violated before, but is not any more. */
	RESOLVED_VIOLATION,

	/** The threshold is violated neither now nor before. */
	NO_VIOLATION;

	/** Returns the change from the violation state of the previous commit to that of the current one. */
	public static ENotificationThresholdViolationResult determineResult(EThresholdViolationResult previous,
			EThresholdViolationResult current) {
		boolean previouslyViolated = previous == EThresholdViolationResult.VIOLATION;
		boolean currentlyViolated = current == EThresholdViolationResult.VIOLATION;
		if (currentlyViolated) {
			if (previouslyViolated) {
				return PERSISTING_VIOLATION;
			}
			return NEW_VIOLATION;
		}
		if (previouslyViolated) {
			return RESOLVED_VIOLATION;
		}
		return NO_VIOLATION;
	}
}
