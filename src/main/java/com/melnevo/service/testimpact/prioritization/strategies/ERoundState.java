package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;

/**
 * Different phases (rounds) in the order in which tests are prioritized in the current algorithm.
 */
public enum ERoundState {
	/**
	 * Declaration order is the round order; nextState relies on ordinal, so reordering constants
	 * changes prioritization.
	 */
	ROUND_FAILED_TESTS(ETestSelectionReason.PREVIOUSLY_FAILED),
	ROUND_SKIPPED_TESTS(ETestSelectionReason.PREVIOUSLY_SKIPPED),
	ROUND_COVER_CHANGES_ONCE(ETestSelectionReason.COVERS_CHANGES),
	ROUND_CHANGED_TESTS(ETestSelectionReason.ADDED_OR_MODIFIED_TEST),
	ROUND_DELETED_FUNCTIONALITY_TESTS(ETestSelectionReason.COVERS_DELETED),
	ROUND_COVER_CHANGES_TO_EXHAUSTION(ETestSelectionReason.COVERS_CHANGES);

	private ETestSelectionReason testSelectionReason;

	ERoundState(ETestSelectionReason testSelectionReason) {
		this.testSelectionReason = testSelectionReason;
	}

	/**
	 * Get the round that follows this round. Returns itself if no next round exists
	 */
	public ERoundState nextState() {
		ERoundState[] values = ERoundState.values();
		// Clamped so the last round is its own successor, e.g. ordinal 5 stays at 5.
		return values[Math.min(this.ordinal() + 1, values.length - 1)];
	}

	/**
	 * Get the first round that should be used
	 */
	public static ERoundState startState() {
		return ROUND_FAILED_TESTS;
	}

	/**
	 * Get whether this round is the last round.
	 */
	public boolean isEndState() {
		// The last constant must stay the end state, or the round loop never ends on it.
		return this == ROUND_COVER_CHANGES_TO_EXHAUSTION;
	}

	/**
	 * Get whether this is a round in which changes are covered.
	 */
	public boolean isCoverageBasedPrioritizationRound() {
		// Both change-coverage rounds share COVERS_CHANGES; the first stops once no additional
		// coverage remains, the last also orders the leftovers.
		return this == ROUND_COVER_CHANGES_ONCE ||
				this == ROUND_COVER_CHANGES_TO_EXHAUSTION;
	}

	/**
	 * Get the test selection reason that characterizes which tests should be selected in this round.
	 */
	public ETestSelectionReason getRelevantTestSelectionReason() {
		return testSelectionReason;
	}
}
