package com.melnevo.service.testimpact.prioritization;

import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * All possible reasons why a test was chosen for execution.
 */
@ExportToTypeScript
@IndexValueClass
public enum ETestSelectionReason {

    /** Test impacted by coverage of code changes since the baseline */
    COVERS_CHANGES("Impacted", "blue"),

    /** Test impacted by deletion of code it covered */
    COVERS_DELETED("Impacted", "blue"),

    /** Test is new or was changed since baseline */
    ADDED_OR_MODIFIED_TEST("New or changed", "orange"),

    /** Test ran at baseline and failed */
    PREVIOUSLY_FAILED("Failed", "red"),

    /** Test ran at baseline and was skipped */
    PREVIOUSLY_SKIPPED("Skipped", "grey"),

    /** Test was manually selected for execution */
    MANUALLY_SELECTED("Manually selected", "orange"),

    /** Test has no incremental coverage since the baseline but is still selected for execution (at the end). */
    COVERS_OTHER("Not impacted", "grey");

    /** The value to present in front-ends. */
    public final String readableName;

    /** The class to use in a CSS style sheet to selectively style reasons. */
    public final String cssColorClass;

    /**
     * Several constants share one readable name and color, so neither can be used to tell
     * constants apart; compare the constants themselves.
     */
    ETestSelectionReason(String readableName, String cssColorClass) {
        this.readableName = readableName;
        this.cssColorClass = cssColorClass;
    }

    /**
     * Returns the same value as the public readableName field.
     */
    public String getReadableName() {
        return readableName;
    }

    /**
     * Returns a filter for {@link IPrioritizableTests} ensuring that the given {@link ETestSelectionReason} is part
     * of the tests {@link ETestSelectionReason}s.
     */
    public static Predicate<IPrioritizableTests> containsAnyFilter(ETestSelectionReason testSelectionReason) {
        // Matches when the reason occurs anywhere in the set, so a cluster whose tests carry
        // several reasons passes for each one of them.
        return test -> test.getSelectionReasons().stream().anyMatch(testSelectionReason::equals);
    }

}
