package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodLocation;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * Why a test is impacted, i.e. should be run again: code it covers was changed or deleted (since
 * the earliest such change), and/or its last execution did not pass. Reasons of one test are
 * merged, keeping the earliest change times and all changed methods and results.
 */
public class ImpactReason implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Marks that no change of the kind happened. */
	private static final long NO_TIMESTAMP = -1;

	/** The earliest time covered code was changed, or {@link #NO_TIMESTAMP}. */
	private final long codeChangeTimestamp;

	/** The earliest time covered code was deleted, or {@link #NO_TIMESTAMP}. */
	private final long codeDeletionTimestamp;

	/** The locations (index keys) of the changed methods the test covers. */
	private final HashSet<String> changedMethods;

	/** The non-passing results of the test's last executions. */
	private final EnumSet<ETestExecutionResult> testResults;

	/** Constructor. */
	private ImpactReason(long codeChangeTimestamp, long codeDeletionTimestamp, Set<String> changedMethods,
			Set<ETestExecutionResult> testResults) {
		this.codeChangeTimestamp = codeChangeTimestamp;
		this.codeDeletionTimestamp = codeDeletionTimestamp;
		this.changedMethods = new HashSet<>(changedMethods);
		this.testResults = EnumSet.noneOf(ETestExecutionResult.class);
		this.testResults.addAll(testResults);
	}

	/** Returns the reason that covered code was deleted at the given time. */
	public static ImpactReason codeDeletionAt(long timestamp) {
		return new ImpactReason(NO_TIMESTAMP, timestamp, Set.of(), Set.of());
	}

	/** Returns the reason that the given covered methods were changed at the given time. */
	public static ImpactReason codeChangeAt(long timestamp, Set<String> changedMethods) {
		return new ImpactReason(timestamp, NO_TIMESTAMP, changedMethods, Set.of());
	}

	/** Returns the reason that the test's last execution had the given (non-passing) result. */
	public static ImpactReason testResultOf(ETestExecutionResult result) {
		return new ImpactReason(NO_TIMESTAMP, NO_TIMESTAMP, Set.of(), EnumSet.of(result));
	}

	/** Merges two reasons of the same test. */
	public static ImpactReason merge(ImpactReason first, ImpactReason second) {
		Set<String> methods = new HashSet<>(first.changedMethods);
		methods.addAll(second.changedMethods);
		Set<ETestExecutionResult> results = EnumSet.noneOf(ETestExecutionResult.class);
		results.addAll(first.testResults);
		results.addAll(second.testResults);
		return new ImpactReason(earliest(first.codeChangeTimestamp, second.codeChangeTimestamp),
				earliest(first.codeDeletionTimestamp, second.codeDeletionTimestamp), methods, results);
	}

	/**
	 * Maps the locations of the changed methods with the given mapping (e.g. from a parent to the child revision);
	 * methods for which the mapping is empty are dropped.
	 */
	public void transform(Function<String, Optional<String>> mapping) {
		Set<String> mappedMethods = new HashSet<>();
		for (String method : changedMethods) {
			mapping.apply(method).ifPresent(mappedMethods::add);
		}
		changedMethods.clear();
		changedMethods.addAll(mappedMethods);
	}

	/** Returns whether the test is impacted because its last execution failed or had an error. */
	public boolean isFailReason() {
		return testResults.contains(ETestExecutionResult.FAILURE) || testResults.contains(ETestExecutionResult.ERROR);
	}

	/** Returns whether the test is impacted because its last execution was skipped or ignored. */
	public boolean isSkipReason() {
		return testResults.contains(ETestExecutionResult.SKIPPED) || testResults.contains(ETestExecutionResult.IGNORED);
	}

	/** Returns whether covered code was changed or deleted after the given time. */
	public boolean isCodeChangeReasonAfter(long baselineTimestamp) {
		return isAfter(codeChangeTimestamp, baselineTimestamp) || isAfter(codeDeletionTimestamp, baselineTimestamp);
	}

	/**
	 * Returns the locations of the changed methods the test covers if the code change happened after the given
	 * time, else an empty set (e.g. if covered code was only deleted).
	 */
	public Set<MethodLocation> getChangedMethodLocations(long baselineTimestamp) {
		Set<MethodLocation> locations = new HashSet<>();
		if (isAfter(codeChangeTimestamp, baselineTimestamp)) {
			for (String method : changedMethods) {
				locations.add(MethodLocation.fromIndexKey(method));
			}
		}
		return locations;
	}

	/** Returns whether the given timestamp is present and later than the baseline. */
	private static boolean isAfter(long timestamp, long baselineTimestamp) {
		return timestamp != NO_TIMESTAMP && timestamp > baselineTimestamp;
	}

	/** Returns the earlier of two timestamps, ignoring missing ones. */
	private static long earliest(long first, long second) {
		if (first == NO_TIMESTAMP) {
			return second;
		}
		if (second == NO_TIMESTAMP) {
			return first;
		}
		return Math.min(first, second);
	}

	@Override
	public String toString() {
		return "code change: " + codeChangeTimestamp + ", code deletion: " + codeDeletionTimestamp
				+ ", changed methods: " + changedMethods + ", results: " + testResults;
	}
}
