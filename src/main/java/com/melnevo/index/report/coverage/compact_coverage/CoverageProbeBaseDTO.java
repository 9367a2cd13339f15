/*
 * Abstract base for the probes in a compact coverage report. Jackson reads the JSON "type"
 * property and builds a DecisionProbeDTO for "decision" or a SimpleStatementCoverageProbeDTO for
 * "statement".
 */
package com.melnevo.index.report.coverage.compact_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = DecisionProbeDTO.class, name = "decision"),
        @JsonSubTypes.Type(value = SimpleStatementCoverageProbeDTO.class, name = "statement"),
})
public abstract class CoverageProbeBaseDTO {

    // Set directly by each subclass's creator constructor, because this class has no constructor
    // that takes it.
    @JsonProperty("line")
    protected int line;

    public int getLine() {
        return this.line;
    }
}
