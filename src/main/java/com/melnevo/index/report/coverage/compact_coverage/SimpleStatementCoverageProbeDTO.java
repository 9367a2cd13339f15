/*
 * JSON model of a statement probe: its line and how many times that statement ran. The handler
 * turns it into a SimpleStatementCoverageProbe.
 */
package com.melnevo.index.report.coverage.compact_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SimpleStatementCoverageProbeDTO extends CoverageProbeBaseDTO {
    @JsonProperty("executionCount")
    private int executionCount;

    @JsonCreator
    public SimpleStatementCoverageProbeDTO(@JsonProperty("line") int line,
            @JsonProperty("executionCount") int executionCount) {
        this.line = line;
        this.executionCount = executionCount;
    }

    public int getExecutionCount() {
        return executionCount;
    }
}
