package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for coverage probes / metrics
 */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // The names "decision" and "statement" are written into the "type" property of stored
        // JSON. Renaming them breaks reading existing data.
        @JsonSubTypes.Type(value = DecisionProbe.class, name = "decision"),
        @JsonSubTypes.Type(value = SimpleStatementCoverageProbe.class, name = "statement")
})
@IndexValueClass(containedInBackup = true)
public abstract class CoverageProbeBase implements Serializable {

    private static final long serialVersionUID = 1;
    // Not final, so setLine can correct the line after creation.
    @JsonProperty("line")
    private int line;

    public CoverageProbeBase(int line) {
        this.line = line;
    }

    /** Returns the line the probe is in. */
    public int getLine() {
        return line;
    }

    /**
     * Sets the source code line the coverage probe is contained in.
     * Should be used in case the source line is unknown at creation time of the probe.
     */
    public void setLine(int line) {
        this.line = line;
    }

    /** Returns the number of all goals */
    public abstract int getCoverableCount();

    /** Returns the number fulfilled goals */
    public abstract int getCoveredCount();

    /** Merges the given source CoverageProbe into this instance. */
    public abstract boolean mergeWith(CoverageProbeBase source);
}
