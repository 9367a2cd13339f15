package com.melnevo.service.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

/**
 * This enum represents the deep reasoning behind a {@link ETestGapState} attached to a
 * method.
 */
public enum ETgaAssessment {
	/** Additions (new) and tested methods where last test is after the last change */
	ADDITION_TESTED_AFTER_LAST_CHANGE(ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED, ETestGapState.UNTESTED_ADDITION),
	/** Additions (new) and tested methods where last test is before the last change */
	ADDITION_EXECUTED_BEFORE_LAST_CHANGE(ETestGapState.UNTESTED_ADDITION, ETestGapState.EXECUTED, ETestGapState.UNTESTED_ADDITION),
	/** Additions (new) and never tested methods */
	ADDITION_NEVER_EXECUTED(ETestGapState.UNTESTED_ADDITION, ETestGapState.NOT_EXECUTED, ETestGapState.UNTESTED_ADDITION),
	/** Modifications (existing) and tested methods where last test is after the last change */
	MODIFICATION_TESTED_AFTER_LAST_CHANGE(ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED, ETestGapState.UNTESTED_CHANGE),
	/** Modifications (existing) and tested methods where last test is before the last change */
	MODIFICATION_EXECUTED_BEFORE_LAST_CHANGE(ETestGapState.UNTESTED_CHANGE, ETestGapState.EXECUTED, ETestGapState.UNTESTED_CHANGE),
	/** Modifications (existing) and never tested methods */
	MODIFICATION_NEVER_EXECUTED(ETestGapState.UNTESTED_CHANGE, ETestGapState.NOT_EXECUTED, ETestGapState.UNTESTED_CHANGE),
	/** Unchanged methods that were executed since the baseline */
	UNCHANGED_EXECUTED(ETestGapState.UNCHANGED, ETestGapState.EXECUTED, ETestGapState.UNCHANGED),
	/** Unchanged methods that were not executed since the baseline */
	UNCHANGED_NOT_EXECUTED(ETestGapState.UNCHANGED, ETestGapState.NOT_EXECUTED, ETestGapState.UNCHANGED);

	/** Assessment considering both code change and execution. */
	public final ETestGapState testGapState;

	/** Assessment if only execution is considered (ignore code change). */
	public final ETestGapState executionState;

	/** Assessment if only churn is considered (ignore execution status). */
	public final ETestGapState churnState;

	/**
	 * The arguments are, in order, the full, execution-only and churn-only states. The assessor
	 * picks one of them per view.
	 */
	ETgaAssessment(ETestGapState testGapState, ETestGapState executionState, ETestGapState churnState) {
		this.testGapState = testGapState;
		this.executionState = executionState;
		this.churnState = churnState;
	}
}
