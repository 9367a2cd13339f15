package com.melnevo.index.testgap;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The test gap state of a method: whether it was changed within the time frame of interest and whether it was tested
 * (executed) after its last change. The states of the plain execution view and the plain churn view are part of it.
 */
@ExportToJavaScript
public enum ETestGapState {

	/** Method was added or changed and tested after its last change. */
	TESTED_CHURN("Tested churn"),

	/** Method was added and not tested after its last change. */
	UNTESTED_ADDITION("Untested addition"),

	/** Method was changed and not tested after its last change. */
	UNTESTED_CHANGE("Untested change"),

	/** Method was not changed. */
	UNCHANGED("Unchanged"),

	/** Method was executed (execution-only view). */
	EXECUTED("Executed"),

	/** Method was not executed (execution-only view). */
	NOT_EXECUTED("Not executed"),

	/** No state, e.g. for nodes that do not stand for a method. */
	NA("n/a");

	/** The states of the test gap view, in the order used for trends. */
	public static final List<ETestGapState> TEST_GAP_TREE_MAP_STATES = List.of(TESTED_CHURN, UNTESTED_ADDITION,
			UNTESTED_CHANGE, UNCHANGED);

	/** The states of the execution-only view, in the order used for trends. */
	public static final List<ETestGapState> EXECUTION_TREE_MAP_STATES = List.of(EXECUTED, NOT_EXECUTED);

	/** The states of the churn-only view, in the order used for trends. */
	public static final List<ETestGapState> CHURN_TEST_GAP_TREE_MAP_STATES = List.of(UNTESTED_ADDITION,
			UNTESTED_CHANGE, UNCHANGED);

	/** Short human-readable description. */
	private final String shortDescription;

	ETestGapState(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/** Returns a short human-readable description of the state. */
	public String getShortDescription() {
		return shortDescription;
	}
}
