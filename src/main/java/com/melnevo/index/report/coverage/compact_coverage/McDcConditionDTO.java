/*
 * Immutable JSON record for one MC/DC condition: whether it was fulfilled, and its text label.
 */
package com.melnevo.index.report.coverage.compact_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

public record McDcConditionDTO(
    @JsonProperty("fulfilled")
    boolean fulfilled,
    @JsonProperty("description")
    String description
) {
}
