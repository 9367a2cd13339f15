package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** INTERNAL. Combines multiple {@link PrioritizableTest}s which, together, describe one overall test. */
public class PrioritizableTestCluster implements IPrioritizableTests {

	/** Identifier for the cluster. */
	@JsonProperty("clusterId")
	private final String clusterId;

	/** All {@link PrioritizableTest}s included in this cluster. */
	@JsonProperty("tests")
	private final List<PrioritizableTest> tests;

	/** Current score assigned to this cluster. */
	@JsonProperty("currentScore")
	private double currentScore;

	/**
	 * A set of all methods covered by the tests combined in this cluster. Computed lazily and never persisted.
	 */
	private transient Set<MethodLocation> coveredMethods = null;

	/** Creates a new cluster with the given ID and containing the given tests. */
	public PrioritizableTestCluster(String clusterId, List<PrioritizableTest> tests) {
		this.clusterId = clusterId;
		this.tests = tests;
	}

	/** Returns this cluster's ID. */
	public String getClusterId() {
		return clusterId;
	}

	/** Returns all tests included in this cluster. */
	public List<PrioritizableTest> getTests() {
		return CollectionUtils.asUnmodifiable(tests);
	}

	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		// Reasons of all member tests are merged into one set, so a cluster can report several
		// reasons at once.
		return tests.stream()
				.flatMap(test -> test.getSelectionReasons().stream())
				.collect(Collectors.toSet());
	}

	@Override
	public long getDurationInMs(long durationValueIfNotSet) {
		// Each test missing a duration contributes the fallback on its own. For example, three
		// tests with 100, unset and 50 ms and a fallback of 10 sum to 160.
		return tests.stream().map(test -> test.getDurationInMs(durationValueIfNotSet)).reduce(0L, Long::sum);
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
	public Set<MethodLocation> getCoveredMethods() {
		if (coveredMethods == null) {
			// The union is cached on first use and never recomputed, so coverage set on member
			// tests afterwards is not reflected.
			coveredMethods = tests.stream()
					.flatMap(test -> test.getCoveredMethods().stream())
					.collect(Collectors.toSet());
		}
		return coveredMethods;
	}

	@Override
	public long getNumberOfCoveredMethods() {
		return getCoveredMethods().size();
	}

	@Override
	public void retainAdditionallyCoveredMethods(Set<MethodLocation> methodsToKeep) {
		// Only the member tests' sets shrink; the cached union of covered methods stays unchanged.
		tests.forEach(test -> test.retainAdditionallyCoveredMethods(methodsToKeep));
	}

	@Override
	public long getNumberOfCurrentAdditionallyCoveredMethods() {
		// Methods additionally covered by more than one member are counted once; for example,
		// overlapping sets {a,b} and {b,c} give 3.
		return tests.stream()
				.flatMap(test -> test.getCurrentAdditionallyCoveredMethods().stream())
				.distinct()
				.count();
	}

}
