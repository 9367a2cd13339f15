package com.melnevo.service.testimpact.prioritization;

import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Explains why a test was included in the list of recommended tests. */
@ExportToJavaScript
public enum ETestSelectionReason {
	/** The test covers a changed method. */
	COVERS_CHANGES("Impacted", "blue"),

	/** The test covers a deleted method. */
	COVERS_DELETED("Impacted", "blue"),

	/** The test was recently added or changed. */
	ADDED_OR_MODIFIED_TEST("New or changed", "orange"),

	/** The test failed in the previous test run. */
	PREVIOUSLY_FAILED("Failed", "red"),

	/** The test was skipped in the previous test run. */
	PREVIOUSLY_SKIPPED("Skipped", "gray"),

	/** The test covers any other method. */
	COVERS_OTHER("Not impacted", "gray");

	/** A human-readable name of the selection reason. */
	public final String readableName;

	/** A CSS compatible color name to visually differentiate test execution types. */
	public final String color;

	/**
	 * Several constants share a readable name and color, so both values label a group of reasons
	 * rather than identify a single constant.
	 */
	ETestSelectionReason(String readableName, String color) {
		this.readableName = readableName;
		this.color = color;
	}

	/** Creates a filter predicate that checks if an {@link IPrioritizableTests} contains the given reason. */
	public static Predicate<IPrioritizableTests> containsAnyFilter(ETestSelectionReason testSelectionReason) {
		// Reasons are compared with equals, so a cluster matches if any one of its tests carries
		// the reason, and a single test matches only its own reason.
		return test -> test.getSelectionReasons().stream().anyMatch(testSelectionReason::equals);
	}
}
