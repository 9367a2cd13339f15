package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Used to know how often a decision statement was executed and how often each decision value (true/false) was encountered.
 * as well as a list of fulfilled conditions.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class DecisionProbe extends CoverageProbeBase {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1;

    /** The number of times the decision predicate evaluated to 'true'.  */
    @JsonProperty("trueExecutionCount")
    private int trueExecutionCount;

    /** The number of times the decision predicate evaluated to 'false' . */
    @JsonProperty("falseExecutionCount")
    private int falseExecutionCount;

    /**
     * Neither list is a constructor parameter. Both start empty and grow through the add methods
     * and mergeWith.
     */
    @JsonProperty("configurations")
    private final List<DecisionProbeConfiguration> configurations = new ArrayList<>();

    @JsonProperty("conditions")
    private final List<McDcCondition> conditions = new ArrayList<>();

    /** Constructor. */
    @JsonCreator
    public DecisionProbe(@JsonProperty("line") int row,
                         @JsonProperty("trueExecutionCount") int trueExecutionCount,
                         @JsonProperty("falseExecutionCount") int falseExecutionCount) {
        super(row);
        this.trueExecutionCount = trueExecutionCount;
        this.falseExecutionCount = falseExecutionCount;
    }

    /** Returns the number of times the to-'false'-branch of the decision has been executed. */
    public int getFalseExecutionCount() {
        return falseExecutionCount;
    }

    /** Returns the number of times the to-'true'-branch of the decision has been executed. */
    public int getTrueExecutionCount() {
        return trueExecutionCount;
    }

    /**
     * No duplicate check here; only mergeWith combines equal configurations.
     */
    public void addConfiguration(DecisionProbeConfiguration configuration) {
        this.configurations.add(configuration);
    }

    public void addCondition(McDcCondition condition) {
        conditions.add(condition);
    }

    /** Returns conditions in unmodifiable data structure */
    public UnmodifiableList<McDcCondition> getConditions() {
        return CollectionUtils.asUnmodifiable(conditions);
    }

    /**
     * Returns an unmodifiable list of all decision probe configurations.
     */
    public UnmodifiableList<DecisionProbeConfiguration> getConfigurations() {
        return CollectionUtils.asUnmodifiable(configurations);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("Decision in line " + getLine() + "\n");
        result.append(StringUtils.concat(configurations, "\n"));
        result.append(StringUtils.concat(conditions, "\n"));
        return result.toString();
    }

    @Override
    @JsonIgnore
    public int getCoverableCount() {
        // One goal each for the true and false outcome plus one per condition. Three conditions
        // give 5.
        return 2 + getConditions().size();
    }

    @Override
    @JsonIgnore
    public int getCoveredCount() {
        // Example: true 4 times, false never, 2 of 3 conditions fulfilled gives 3 of 5 covered.
        int coveredCount = 0;
        if (trueExecutionCount > 0) {
            coveredCount++;
        }
        if (falseExecutionCount > 0) {
            coveredCount++;
        }
        for (McDcCondition condition : conditions) {
            if (condition.isFulfilled()) {
                coveredCount++;
            }
        }
        return coveredCount;
    }

    @Override
    public boolean mergeWith(CoverageProbeBase source) {
        // Fails the assertion if the source is a different probe type. The execution counts are
        // summed.
        CCSMAssert.isInstanceOf(source, DecisionProbe.class);
        DecisionProbe sourceDecisionProbe = (DecisionProbe) source;
        trueExecutionCount += sourceDecisionProbe.trueExecutionCount;
        falseExecutionCount += sourceDecisionProbe.falseExecutionCount;

        // Add not already known DecisionProbeConfigurations to this decision probe.
        mergeIntoList(configurations, sourceDecisionProbe.configurations, DecisionProbeConfiguration::haveSameDescriptionAndDecisionValue,
                (target, source1) -> target.increaseExecutionCount(source1.getExecutionCount()));

        // Add not already known McDcConditions or update the fulfillment status of the already known conditions.
        mergeIntoList(conditions, sourceDecisionProbe.conditions, (target, source1) -> target.getDescription().equals(source1.getDescription()), (
                target, source1) -> target.setFulfilled(target.isFulfilled() || source1.isFulfilled()));
        return false;
    }

    /**
     * Iterates through the list of sources. Per source it determines whether the merged list of targets already contains such an entity. If so, it merges the new source into the existing target. If not, it adds
     * this element to the list.
     *
     * @param targets           The list of targets BEFORE the merge, in which new sources are added
     * @param equalsChecker     A function to check for equality, semantically as defined by {@link Object#equals}, for example:
     *                          <pre>
     *     mergeIntoList(list1, list2,
     *          (target, source) -> target.getName().equals(source.getName()),
     *          (target, source) -> target.changeName(source.getName()));
     *                          </pre>
     * @param targetSourceMerger A consumer that receives the target and the source. The method may assume the two entities to be equal (in the sense of the equalsChecker).
     */
    private static <T> void mergeIntoList(List<T> targets, List<T> sources, BiFunction<T, T, Boolean> equalsChecker,
                                          BiConsumer<T, T> targetSourceMerger) {
        // Each source is matched against the growing target list. Two equal sources in one merge
        // therefore fold into the first one added.
        for (T source : sources) {
            // The checker receives the source first. Both checkers passed by mergeWith give the
            // same result in either order.
            Optional<T> match = targets.stream().filter(target -> equalsChecker.apply(source, target)).findFirst();
            if (!match.isPresent()) {
                // Adds the source object itself, not a copy. Both probes then hold it, and later
                // merges into this probe change it for the source too.
                targets.add(source);
            } else {
                targetSourceMerger.accept(match.get(), source);
            }
        }
    }
}
