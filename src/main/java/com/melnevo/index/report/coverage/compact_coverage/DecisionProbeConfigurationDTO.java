/*
 * Immutable JSON record for one outcome of a decision: the boolean result, how often it occurred,
 * and a text label.
 */
package com.melnevo.index.report.coverage.compact_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

public record DecisionProbeConfigurationDTO(
    @JsonProperty("decisionValue")
    boolean decisionValue,
    @JsonProperty("executionCount")
    int executionCount,
    @JsonProperty("description")
    String description
) {
}
