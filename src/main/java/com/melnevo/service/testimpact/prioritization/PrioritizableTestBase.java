/*
 * Holds the per-run prioritization state shared by single tests and test clusters. A run first
 * calls initAdditionallyCoveredMethods(), which records which covered methods are also methods to
 * test; during iterations removeFromCurrentAdditionallyCoveredMethods() lowers a counter without
 * touching that set, so resetCurrentAdditionallyCoveredMethods() can restore the counter from the
 * set's size for the next run. Score, rank, the additionally covered count and the suite duration
 * are plain stored values written by the caller and serialized as JSON. Subclasses supply
 * getCoveredMethods() and may fill coveredMethods and durationInMs lazily.
 */
package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;
import com.melnevo.index.testimpact.MethodId;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Model for test coverage data as prepared by an external source.
 */
@ExportToTypeScript
@IndexValueClass
public abstract class PrioritizableTestBase implements IPrioritizableTests, Serializable {

    private static final long serialVersionUID = 1;

    @JsonIgnore
    protected final Set<MethodId> coveredChangedMethods = new HashSet<>();

    @JsonIgnore
    private int currentAdditionallyCoveredMethodsCount = 0;

    @JsonIgnore
    protected Set<MethodId> coveredMethods = null;

    @SuppressWarnings("NullAway")
    @JsonProperty("durationInMs")
    protected @Nullable Long durationInMs = null;

    @JsonProperty("currentScore")
    private double currentScore;

    @JsonProperty("numberOfAdditionallyCoveredMethods")
    private int numberOfAdditionallyCoveredMethods = 0;

    @JsonProperty("suiteDurationInMsUntilAfter")
    private long suiteDurationInMsUntilAfter = 0L;

    /**
     * Stays null until setRank() is called.
     */
    @JsonProperty("rank")
    private Integer rank;

    /** Method locations changed since the baseline */
    @JsonIgnore
    private Set<MethodId> changedMethodLocations = Collections.emptySet();

    @SuppressWarnings({"checkstyle:JavadocMethod"})
    public PrioritizableTestBase() {
    }

    public PrioritizableTestBase(Set<MethodId> changedMethodLocations) {
        this.changedMethodLocations = changedMethodLocations;
    }

    @Override
    public void initAdditionallyCoveredMethods(Set<MethodId> methodsToTest) {
        // The intersection is a view, so addAll copies its elements; for example covered {a, b, c}
        // and methods to test {b, c, d} add {b, c} and set the count to 2. The set is not cleared
        // first, so repeated calls accumulate.
        Sets.SetView<MethodId> intersection = Sets.intersection(getCoveredMethods(), methodsToTest);
        coveredChangedMethods.addAll(intersection);
        currentAdditionallyCoveredMethodsCount = coveredChangedMethods.size();
    }

    public void setNumberOfAdditionallyCoveredMethods(int additionallyCoveredMethods) {
        numberOfAdditionallyCoveredMethods = additionallyCoveredMethods;
    }

    public void setSuiteDurationInMsUntilAfter(long suiteDurationInMsUntilAfter) {
        this.suiteDurationInMsUntilAfter = suiteDurationInMsUntilAfter;
    }

    @Override
    public void resetCurrentAdditionallyCoveredMethods() {
        currentAdditionallyCoveredMethodsCount = coveredChangedMethods.size();
    }

    @Override
    public void removeFromCurrentAdditionallyCoveredMethods(Collection<MethodId> methodsToRemove) {
        for (MethodId methodId : methodsToRemove) {
            // Only the counter changes; each occurrence that is in the set decrements it,
            // including repeats across calls, so with {b, c} and a count of 2, removing [b] twice
            // leaves 0.
            if (coveredChangedMethods.contains(methodId)) {
                currentAdditionallyCoveredMethodsCount--;
            }
        }
    }

    @Override
    public long getNumberOfCoveredMethods() {
        // Counts whatever set the subclass returns, which may be computed lazily on first call.
        return getCoveredMethods().size();
    }

    @Override
    public long getNumberOfCurrentAdditionallyCoveredMethods() {
        return currentAdditionallyCoveredMethodsCount;
    }

    @Override
    public Set<MethodId> getCoveredChangedMethods() {
        return coveredChangedMethods;
    }

    @Override
    public void setCurrentScore(double currentScore) {
        this.currentScore = currentScore;
    }

    public Integer getRank() {
        return rank;
    }

    @Override
    public void setRank(int rank) {
        this.rank = rank;
    }

    @Override
    public double getCurrentScore() {
        return currentScore;
    }

    @Override
    public Set<MethodId> getChangedMethodLocations() {
        return changedMethodLocations;
    }

    @Override
    public void incrementNumberOfAdditionallyCoveredMethods() {
        numberOfAdditionallyCoveredMethods++;
    }

    public int getNumberOfAdditionallyCoveredMethods() {
        return numberOfAdditionallyCoveredMethods;
    }

    /** Clears all covered method ids. */
    public void clearMethodIds() {
        // Skips coveredMethods when it was never set, and throws on immutable sets such as the
        // empty default for changed locations.
        if (coveredMethods != null) {
            coveredMethods.clear();
        }
        // The counter is left as it was until initAdditionallyCoveredMethods() or
        // resetCurrentAdditionallyCoveredMethods() runs again.
        coveredChangedMethods.clear();
        changedMethodLocations.clear();
    }
}
