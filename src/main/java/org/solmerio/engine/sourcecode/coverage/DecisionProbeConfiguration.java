package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Information of one configuration of a {@link DecisionProbe}.
 * It defines a set of conditions with assigned boolean values and the resulting decision value.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class DecisionProbeConfiguration implements Serializable {

    /** For serialization. */
    private static final long serialVersionUID = 1;

    /** Number of times this configuration was executed. */
    @JsonProperty("executionCount")
    private int executionCount;

    /** Description of the condition assignments of this configuration. */
    @JsonProperty("description")
    private final String description;

    /** The resulting decision value of this configuration. */
    @JsonProperty("decisionValue")
    private final boolean decisionValue;

    /** Constructor. */
    @JsonCreator
    public DecisionProbeConfiguration(@JsonProperty("decisionValue") boolean decisionValue,
                                      @JsonProperty("executionCount") int executionCount,
                                      @JsonProperty("description") String description) {
        // Parameter order differs from field order; Jackson matches by property name, not
        // position.
        this.decisionValue = decisionValue;
        this.description = description;
        this.executionCount = executionCount;

    }

    /** Returns the description of a configuration. */
    public String getDescription() {
        return description;
    }

    /** Returns the {@link #decisionValue}. */
    public boolean getDecisionValue() {
        return decisionValue;
    }

    /** Returns how often the decision was executed. */
    public int getExecutionCount() {
        return executionCount;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Example: count 3 with description "a && !b" gives "3(a && !b)".
        return executionCount + "(" + description + ")";
    }

    /** Compares the given configurations for equality concerning their {@link #description} and {@link #decisionValue}. */
    public static boolean haveSameDescriptionAndDecisionValue(DecisionProbeConfiguration configuration1,
                                                              DecisionProbeConfiguration configuration2) {
        // The merge identity is description plus decision value, and executionCount is ignored.
        // Two null descriptions count as equal.
        return configuration1.decisionValue == configuration2.decisionValue
                && Objects.equals(configuration1.description, configuration2.description);
    }

    /** Increases {@link #executionCount} by the given amount. */
    public void increaseExecutionCount(int amount) {
        // This is the only change to a configuration after construction; mergeWith uses it to add
        // up counts.
        executionCount += amount;
    }
}
