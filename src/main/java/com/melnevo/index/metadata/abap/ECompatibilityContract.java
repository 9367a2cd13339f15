package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Collection of different compatibility contracts supported for ABAP objects.
 */
@ExportToTypeScript
@IndexValueClass
public enum ECompatibilityContract {

    /** Includes all not explicitly listed contracts. Intended to use as fallback when compatibility is unknown.*/
    UNKNOWN("~", "Unknown"),

    /** Objects available for being extended. */
    EXTEND("C0", "Extend"),

    /** Objects for system internal use. */
    USE_SYSTEM_INTERNALLY("C1", "System internal"),

    /** Objects that can be used as remote API. */
    USE_AS_REMOTE_API("C2", "Remote API"),

    /** Objects used for configuration content. */
    MANAGE_CONFIGURATION_CONTENT("C3", "Configuration content"),

    /** Objects used in ABAP-managed database procedures. */
    USE_IN_ABAP_MANAGED_DATABASE_PROCEDURES("C4", "Database Procedures");

    /** The id of the compatibility contract. */
    @JsonProperty
    private final String id;

    /** The human-readable name of the compatibility contract used in the UI. */
    @JsonProperty
    private final String humanReadableName;

    @JsonCreator
    ECompatibilityContract(@JsonProperty String id, @JsonProperty String humanReadableName) {
        this.id = id;
        this.humanReadableName = humanReadableName;
    }

    /** Returns the {@link ECompatibilityContract} represented by the given id, or {@link #UNKNOWN}. */
    public static ECompatibilityContract getCompatibilityContract(String id) {
        // Matching is exact and case-sensitive, so "c1" or " C1" falls through to UNKNOWN.
        for(ECompatibilityContract compatibilityContract : ECompatibilityContract.values()) {
            // The constant's id is the receiver, so a null argument simply matches nothing and
            // yields UNKNOWN.
            if(compatibilityContract.id.equals(id)) {
                return compatibilityContract;
            }
        }
        // The literal id "~" also resolves here to UNKNOWN, the same result as an unmatched id.
        return UNKNOWN;
    }

    /** Returns the id of the compatibility contract. */
    public String getId() {
        return id;
    }

}
