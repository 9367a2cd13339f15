package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Collection of different release states supported for ABAP objects.
 */
@ExportToTypeScript
@IndexValueClass
public enum EReleaseState {

    /** The object is decommissioned. */
    DECOMMISSIONED("Decommissioned"),

    /** The object is deprecated. */
    DEPRECATED("Deprecated"),

    /** The object is not released. */
    NOT_RELEASED("Not released"),

    /** The object is not to be released. */
    NOT_TO_BE_RELEASED("Not to be released"),

    /** The object is not to be released and is regarded as stable. */
    NOT_TO_BE_RELEASED_STABLE("Not to be released stable"),

    /** The object is released. */
    RELEASED("Released"),

    /** The object is released with a feature toggle. */
    RELEASED_WITH_FEATURE_TOGGLE("Released with feature toggle"),

    /** The release of the object was revoked. */
    REVOKED("Revoked"),

	/** Fallback value when the release state could not be determined. */
	UNKNOWN_STATE("Unknown State");

    /** The release state name as it is displayed in the UI. */
    @JsonProperty
    private final String humanReadableName;

    @JsonCreator
    EReleaseState(@JsonProperty String humanReadableName) {
        this.humanReadableName = humanReadableName;
    }

    /** Returns the {@link EReleaseState} with the given enum name, or {@link #UNKNOWN_STATE}. */
    public static EReleaseState getReleaseStateFromName(String enumName) {
        // Lookup uses the Java constant name, not the display name, so renaming a constant changes
        // which inputs it accepts.
        for(EReleaseState releaseState : EReleaseState.values()) {
			// Skipped so the literal "UNKNOWN_STATE" is treated like any unmatched name; the
			// result is the same fallback.
			if (releaseState == UNKNOWN_STATE) {
				continue;
			}
            // Comparison is case-sensitive; "released" does not match RELEASED.
            if (releaseState.name().equals(enumName)) {
                return releaseState;
            }
        }
		return UNKNOWN_STATE;
    }
}
