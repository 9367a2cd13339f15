package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Comparator;
import java.util.Set;

/**
 * Interface that must be implemented by both {@link PrioritizableTest}s and {@link PrioritizableTestCluster} so that
 * both can be compared by their current score.
 */
public interface IPrioritizableTests {

	/**
	 * Compares two {@link IPrioritizableTests}s by their current score value. The value must be calculated beforehand.
	 */
	Comparator<IPrioritizableTests> COMPARATOR_BY_SCORE = Comparator
			.comparingDouble(IPrioritizableTests::getCurrentScore);

	/**
	 * A single test always returns exactly one reason, while a cluster returns the union of its
	 * tests' reasons, with duplicates removed.
	 */
	Set<ETestSelectionReason> getSelectionReasons();

	/**
	 * Returns the summed test execution duration of all tests included, or {@code durationValueIfNotSet} if the
	 * duration was not set prior to calling this method.
	 */
	long getDurationInMs(long durationValueIfNotSet);

	/** Sets the current score to the given value. */
	void setCurrentScore(double currentScore);

	/** Returns the current score. */
	double getCurrentScore();

	/** Returns a set of all methods that were covered during test execution. */
	Set<MethodLocation> getCoveredMethods();

	/** Retains all methods in {@code currentAdditionallyCoveredMethods} that are also part of the given set. */
	void retainAdditionallyCoveredMethods(Set<MethodLocation> additionallyCoveredMethodsInChangeSet);

	/** Returns the total number of methods that were covered during test execution. */
	long getNumberOfCoveredMethods();

	/**
	 * Returns the number of methods that would be additionally covered by executing this test supposing it were to be
	 * executed as the next one.
	 */
	long getNumberOfCurrentAdditionallyCoveredMethods();
}
