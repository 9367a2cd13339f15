/*
 * Holds one test's selection data: its path, derived test name, partition, single selection
 * reason, duration and covered methods, read and written as JSON through the annotated fields.
 * Built either by Jackson via the no-argument constructor or by the path-based constructors, which
 * seed both the changed method locations and the covered methods with the same given set. The
 * scoring state inherited from the base class then runs on getCoveredMethods(), so the set passed
 * to setCoveredMethods() decides what initAdditionallyCoveredMethods() can count.
 */
package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.testimpact.MethodId;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Model for test coverage data as prepared by an external source.
 */
@IndexValueClass
public class PrioritizableTest extends PrioritizableTestBase {

    private static final long serialVersionUID = 0;

    @JsonProperty("uniformPath")
    private UniformPath uniformPath;

    @JsonProperty("testName")
    private String testName;

    @JsonProperty("selectionReason")
    private ETestSelectionReason selectionReason;

    @JsonProperty("partition")
    private String partition;

    @JsonProperty("coveredMethodCount")
    private int numberOfCoveredMethods = 0;

    /**
     * Used by Jackson, which fills the fields afterwards; coveredMethods stays null here, so
     * getCoveredMethods() returns an empty set, and changedMethodLocations keeps the base class's
     * empty default.
     */
    @SuppressWarnings({"checkstyle:JavadocMethod"})
    @JsonCreator
    public PrioritizableTest() {
    }

    public PrioritizableTest(UniformPath uniformPath, ETestSelectionReason selectionReason,
                             String partition) {
        // Delegates with an empty set, so the test starts with no changed locations and zero
        // covered methods.
        this(uniformPath, selectionReason, partition, Collections.emptySet());
    }

    public PrioritizableTest(UniformPath uniformPath, ETestSelectionReason selectionReason,
                             String partition, Set<MethodId> changedMethodLocations) {
        super(changedMethodLocations);
        this.uniformPath = uniformPath;
        // Needs a non-null uniformPath, since its string form is both converted to the name and
        // required by toString().
        this.testName = TestUniformPathUtils.convertCoverageUnitPathToTestName(uniformPath.toString());
        this.selectionReason = selectionReason;
        this.partition = partition;
        // Passes the same set instance stored as changedMethodLocations, so both fields refer to
        // one set until setCoveredMethods() is called again.
        setCoveredMethods(changedMethodLocations);
    }

    /**
     * Serialized as "type"; uniformPath must be set by then, or this throws.
     */
    @JsonGetter("type")
    public UniformPath.EType getUniformPathType() {
        return uniformPath.getType();
    }

    public static PrioritizableTest createForAddedOrModifiedTest(String partition, UniformPath uniformPath) {
        return new PrioritizableTest(uniformPath, ETestSelectionReason.ADDED_OR_MODIFIED_TEST,
                partition);
    }

    public void setDurationInMs(Long durationInMs) {
        this.durationInMs = durationInMs;
    }

    public boolean isDurationSet() {
        return durationInMs != null;
    }

    /**
     * The given set must be non-null because its size is read here; the count is captured once, so
     * later changes to the set do not update numberOfCoveredMethods.
     */
    public void setCoveredMethods(Set<MethodId> coveredMethods) {
        this.coveredMethods = coveredMethods;
        numberOfCoveredMethods = coveredMethods.size();
    }

    public String getPartition() {
        return partition;
    }

    @Override
    public Set<ETestSelectionReason> getSelectionReasons() {
        return Collections.singleton(selectionReason);
    }

    @Override
    public long getDurationInMs(long durationValueIfNotSet) {
        // For example, with no duration set and a fallback of 10000 this returns 10000; with 250
        // set it returns 250.
        if (!isDurationSet()) {
            return durationValueIfNotSet;
        }
        return durationInMs;
    }

    @Override
    public Set<MethodId> getCoveredMethods() {
        if (coveredMethods == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(coveredMethods);
    }

    @Override
    public long getNumberOfCoveredMethods() {
        // Returns the cached count from setCoveredMethods() or from the "coveredMethodCount" JSON
        // property, not the size of the current set, unlike the base implementation.
        return numberOfCoveredMethods;
    }

    /** Returns the unique id as {@link UniformPath}. */
    public UniformPath getUniformPath() {
        return uniformPath;
    }

    /** Returns the unique id as a {@link String}. */
    public String getUniformPathString() {
        return uniformPath.toString();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null || getClass() != that.getClass()) {
            return false;
        }
        PrioritizableTest that1 = (PrioritizableTest) that;

        // Two tests are equal only with the same path and the same partition; the selection
        // reason, duration and coverage do not take part.
        return Objects.equals(uniformPath, that1.uniformPath)
                && Objects.equals(partition, that1.partition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniformPath, partition);
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
