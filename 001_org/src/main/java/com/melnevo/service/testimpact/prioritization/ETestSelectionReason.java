package com.melnevo.service.testimpact.prioritization;

import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
public enum ETestSelectionReason {

	/**
	 * Both change reasons share the label and color, so the UI shows tests covering changed and
	 * deleted code the same way.
	 */
	COVERS_CHANGES("Impacted", "blue"),
	COVERS_DELETED("Impacted", "blue"),
	ADDED_OR_MODIFIED_TEST("New or changed", "orange"),
	PREVIOUSLY_FAILED("Failed", "red"),
	PREVIOUSLY_SKIPPED("Skipped", "gray"),
	COVERS_OTHER("Not impacted", "gray");

	/** Human-readable name for the reason. */
	public final String readableName;

	/** The CSS color class used for the reason. */
	public final String cssColorClass;

	ETestSelectionReason(String readableName, String cssColorClass) {
		this.readableName = readableName;
		this.cssColorClass = cssColorClass;
	}

	/** Returns <code>true</code> for items that include the given {@link ETestSelectionReason}. */
	public static Predicate<IPrioritizableTests> containsAnyFilter(ETestSelectionReason testSelectionReason) {
		// Matches when the reason is anywhere in the test's list, not only the first one.
		return test -> test.getSelectionReasons().stream().anyMatch(testSelectionReason::equals);
	}
}
