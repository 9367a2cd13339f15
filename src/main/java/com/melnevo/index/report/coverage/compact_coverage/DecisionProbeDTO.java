/*
 * Holds one decision probe read from JSON: how often the decision evaluated true and how often
 * false, plus its outcome configurations and MC/DC conditions. MelnevoCompactCoverageReportHandler
 * converts it into a DecisionProbe, copying the counts and converting each list entry in order.
 */
package com.melnevo.index.report.coverage.compact_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DecisionProbeDTO extends CoverageProbeBaseDTO {

    @JsonProperty("trueExecutionCount")
    private int trueExecutionCount;
    @JsonProperty("falseExecutionCount")
    private int falseExecutionCount;

    /**
     * Stored as given; the handler streams this list and the conditions list without a null check,
     * so each decision probe in the JSON needs both keys (an empty array is fine).
     */
    @JsonProperty("configurations")
    private final List<DecisionProbeConfigurationDTO> configurations;

    @JsonProperty("conditions")
    private final List<McDcConditionDTO> conditions;

    /**
     * The creator reads the false count from the JSON key "falseExecutionCount", matching the
     * field annotation.
     */
    @JsonCreator
    public DecisionProbeDTO(@JsonProperty("line") int line,
            @JsonProperty("trueExecutionCount") int trueExecutionCount,
            @JsonProperty("falseExecutionCount") int falseExecutionCount,
            @JsonProperty("configurations") List<DecisionProbeConfigurationDTO> configurations,
            @JsonProperty("conditions") List<McDcConditionDTO> conditions) {
        // line is the protected field inherited from CoverageProbeBaseDTO, so it is assigned here
        // rather than passed to a super constructor.
        this.line = line;
        this.trueExecutionCount = trueExecutionCount;
        this.falseExecutionCount = falseExecutionCount;
        this.configurations = configurations;
        this.conditions = conditions;
    }

    public int getTrueExecutionCount() {
        return trueExecutionCount;
    }

    public int getFalseExecutionCount() {
        return falseExecutionCount;
    }

    public List<DecisionProbeConfigurationDTO> getConfigurations() {
        return configurations;
    }

    public List<McDcConditionDTO> getConditions() {
        return conditions;
    }
}
