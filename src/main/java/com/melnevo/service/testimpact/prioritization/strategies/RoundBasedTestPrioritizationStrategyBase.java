package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Orders tests round by round through ERoundState, picking the highest score in each step.
 */
public abstract class RoundBasedTestPrioritizationStrategyBase extends TestPrioritizationStrategyBase {

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
																	  List<MethodLocation> methodsToTest) {
		List<T> result = new ArrayList<>();

		// Tests that have not yet been prioritized.
		Set<T> remainingTests = new HashSet<>(relevantTests);

		// Runs through every round at least once; in the end round it keeps going while tests
		// remain.
		for (ERoundState roundState = ERoundState.startState();
			 !roundState.isEndState() || !remainingTests.isEmpty();
			 roundState = roundState.nextState()) {

			RoundContext context = new RoundContext(roundState, methodsToTest);
			List<T> prioritizedTestsOfThisRound = performPrioritizationRound(remainingTests, context);
			result.addAll(prioritizedTestsOfThisRound);
			// Tests chosen in one round are removed so later rounds never list them twice.
			remainingTests.removeAll(prioritizedTestsOfThisRound);

			// The end round is its own successor, so without this break an empty last round would
			// loop forever.
			if (shouldAbortTestPrioritization(roundState, prioritizedTestsOfThisRound)) {
				// If we are at the end round, and nothing will be run anymore, there is no need to continue.
				// This ensures we don't add the remaining tests over and over again in every further round.
				break;
			}
		}

		return result;
	}

	private static <T extends IPrioritizableTests> boolean shouldAbortTestPrioritization(ERoundState roundState,
																						 List<T> prioritizedTestsOfThisRound) {
		return prioritizedTestsOfThisRound.isEmpty() && roundState.isEndState();
	}

	/**
	 * Returns a prioritized list of available tests (a subset of the given {@code availableTests})
	 * based on the scores of these tests.
	 */
	private <T extends IPrioritizableTests> List<T> performPrioritizationRound(Set<T> availableTests,
																			   RoundContext context) {
		List<T> result = new ArrayList<>();

		// Restrict the available tests to those relevant for this round.
		availableTests = filterAvailableTests(availableTests, context);
		updateTestInfosBeforePrioritizationRound(availableTests, context);

		// Checked before each pick, so an abort can leave tests unselected for later rounds.
		while (!availableTests.isEmpty() && !shouldAbortPrioritizationRound(availableTests, context)) {
			T selectedTest = selectNextTestInPrioritizationRound(availableTests);
			result.add(selectedTest);
			availableTests.remove(selectedTest);
			updateTestInfosAfterTestSelection(availableTests, selectedTest, context);
		}

		return result;
	}

	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(Set<T> availableTests,
																		  RoundContext context) {
		return availableTests;
	}

	private static <T extends IPrioritizableTests> T selectNextTestInPrioritizationRound(Set<T> availableTests) {
		return getTestWithHighestScore(availableTests);
	}

	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(Set<T> availableTests,
																					 T selectedTest,
																					 RoundContext context) {
		updateTestScores(availableTests, context);
	}

	private <T extends IPrioritizableTests> void updateTestScores(Set<T> availableTests, RoundContext context) {
		availableTests.forEach(test -> test.setCurrentScore(computeCurrentTestScore(test, context)));
	}

	private static <T extends IPrioritizableTests> T getTestWithHighestScore(Set<T> availableTests) {
		// Ties are broken by the comparator; an empty set throws, which the loop guard prevents.
		return availableTests.stream()
				.max(IPrioritizableTests.COMPARATOR_BY_SCORE)
				.orElseThrow(NoSuchElementException::new);
	}

	/**
	 * Score is always the higher the more I want to select said test.
	 */
	protected abstract <T extends IPrioritizableTests> double computeCurrentTestScore(T test, RoundContext context);


	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(
			Set<T> availableTests,
			RoundContext context) {
		updateTestScores(availableTests, context);
	}

	protected abstract <T extends IPrioritizableTests> boolean shouldAbortPrioritizationRound(Set<T> availableTests,
																							  RoundContext context);

	public static class RoundContext {
		public final ERoundState roundState;
		public final Set<MethodLocation> methodsToTest;

		public RoundContext(ERoundState roundState, List<MethodLocation> methodsToTest) {
			this.roundState = roundState;
			// Copied per round, so methods removed in one round are back at the start of the next.
			this.methodsToTest = new HashSet<>(methodsToTest);
		}
	}
}
