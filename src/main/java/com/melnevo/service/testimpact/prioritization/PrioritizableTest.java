package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * INTERNAL. Essential information for test prioritization about a test. Filled and used by the different
 * {@link ITestPrioritizationStrategy}s.
 */
@ExportToJavaScript
public class PrioritizableTest implements IPrioritizableTests {

	/** Uniform path of the {@link TestDetails} or {@link PartitionAndTest} of this test. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Saves the reason why this test is included in the current final test run suggestion. */
	@JsonProperty("selectionReason")
	private final ETestSelectionReason selectionReason;

	/** Partition to which this test belongs. */
	@JsonProperty("partition")
	private final String partition;

	/** Execution duration of this test in the last test run. */
	@JsonProperty("durationInMs")
	private Long durationInMs = null;

	/** All methods covered by this test. Never persisted. */
	private transient Set<MethodLocation> coveredMethods = null;

	/**
	 * All methods covered by this test and excluding all methods that already have been covered by one of the tests
	 * placed above it in the test order. Never persisted.
	 */
	private transient Set<MethodLocation> currentAdditionallyCoveredMethods = null;

	/** Current score assigned to this test during the prioritization process. */
	@JsonProperty("currentScore")
	private double currentScore;

	/**
	 * Creates a new instance of {@link PrioritizableTest}.
	 *
	 * @param uniformPath     Uniform path of the {@link TestDetails} or {@link PartitionAndTest} of this test.
	 * @param selectionReason Reason why this test is to be executed.
	 * @param partition       Partition in which this test was executed.
	 */
	public PrioritizableTest(String uniformPath, ETestSelectionReason selectionReason, String partition) {
		this.uniformPath = uniformPath;
		this.selectionReason = selectionReason;
		this.partition = partition;
	}

	/** Method for creating a test for a newly added or modified one in the given partition. */
	public static PrioritizableTest createForAddedOrModifiedTest(TestDetails testDetails, String partition) {
		// The selection reason is fixed to ADDED_OR_MODIFIED_TEST, whatever coverage the test has.
		return new PrioritizableTest(testDetails.getUniformPath(), ETestSelectionReason.ADDED_OR_MODIFIED_TEST, partition);
	}

	/** Sets the test execution duration of this test in milliseconds. */
	public void setDurationInMs(Long durationInMs) {
		this.durationInMs = durationInMs;
	}

	/** Indicates whether {@link #durationInMs} has been set. */
	boolean isDurationSet() {
		return durationInMs != null;
	}

	/** Sets the covered methods of this test. */
	public void setCoveredMethods(Set<MethodLocation> coveredMethods) {
		// Both sets are separate copies, so later retainAll calls shrink only the additional set
		// and never the full coverage or the caller's set.
		this.coveredMethods = new HashSet<>(coveredMethods);
		currentAdditionallyCoveredMethods = new HashSet<>(coveredMethods);
	}

	public String getPartition() {
		return partition;
	}

	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		// Returns a one-element set, so a test always reports exactly one reason.
		return Collections.singleton(selectionReason);
	}

	@Override
	public void setCurrentScore(double currentScore) {
		this.currentScore = currentScore;
	}

	@Override
	public double getCurrentScore() {
		return currentScore;
	}

	@Override
	public long getDurationInMs(long durationValueIfNotSet) {
		// A null duration means no duration was loaded, for example when no execution was found;
		// the caller's fallback is then used instead.
		if (!isDurationSet()) {
			return durationValueIfNotSet;
		}
		return durationInMs;
	}

	@Override
	public Set<MethodLocation> getCoveredMethods() {
		// This fails if setCoveredMethods was never called, since coveredMethods starts as null.
		return CollectionUtils.asUnmodifiable(coveredMethods);
	}

	/** Returns a set of all methods that would be additionally covered by executing this test. */
	Set<MethodLocation> getCurrentAdditionallyCoveredMethods() {
		return CollectionUtils.asUnmodifiable(currentAdditionallyCoveredMethods);
	}

	@Override
	public void retainAdditionallyCoveredMethods(Set<MethodLocation> methodsToKeep) {
		// Repeated calls only ever shrink the set; resetCurrentAdditionallyCoveredMethods is the
		// only way to restore full coverage before a new ordering pass.
		currentAdditionallyCoveredMethods.retainAll(methodsToKeep);
	}

	/** Resets the set of covered methods that were not covered by any higher-priority test yet. */
	public void resetCurrentAdditionallyCoveredMethods() {
		// This requires setCoveredMethods to have run first, and it starts from the full coverage
		// again.
		currentAdditionallyCoveredMethods = new HashSet<>(coveredMethods);
	}

	@Override
	public long getNumberOfCoveredMethods() {
		return coveredMethods.size();
	}

	@Override
	public long getNumberOfCurrentAdditionallyCoveredMethods() {
		return currentAdditionallyCoveredMethods.size();
	}

	/** Creates a {@link PartitionAndTest} with the partition and {@link UniformPath} of this test. */
	public PartitionAndTest createPartitionAndTest() {
		return new PartitionAndTest(partition, toUniformPath());
	}

	/** Converts this test's uniform path to a {@link UniformPath}. */
	public UniformPath toUniformPath() {
		return TestUniformPathUtils.convertToUniformPath(uniformPath);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PrioritizableTest that = (PrioritizableTest) o;
		// Identity is uniform path plus partition only, so the same test with a different reason,
		// duration or score counts as equal and collides in sets.
		return Objects.equals(uniformPath, that.uniformPath) &&
				Objects.equals(partition, that.partition);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, partition);
	}

	@Override
	public String toString() {
		return "PrioritizableTest{" +
				"uniformPath='" + uniformPath + '\'' +
				", selectionReason=" + selectionReason +
				", partition='" + partition + '\'' +
				", durationInMs=" + durationInMs +
				", coveredMethods=" + coveredMethods +
				", currentAdditionallyCoveredMethods=" + currentAdditionallyCoveredMethods +
				", currentScore=" + currentScore +
				'}';
	}
}
