package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Our focused test selection mechanism
 */
public class AdditionalCoveragePerTimePrioritizationStrategy
		extends CoverageRoundBasedTestPrioritizationStrategyBase {


	/**
	 * Determines how much impact methods have which have not yet been covered by any test prioritized in this run.
	 */
	private static final double FACTOR_FOR_ADDITIONAL_COVERAGE = 5000;

	/**
	 * Determines how much impact all methods have (including methods which are already covered by a test prioritized in this run).
	 */
	private static final double FACTOR_FOR_NON_ADDITIONAL_COVERAGE = 1;

	/**
	 * Constant added to the coverage contribution so that tests which cover no methods at all still have a non-zero
	 * score and can be compared in terms of their duration.
	 */
	private static final int COVERAGE_CONTRIBUTION_CONSTANT = 1;

	/**
	 * Assume that if we have no data, that tests take longer to finish.
	 */
	private static final long ASSUMED_TEST_DURATION_IN_MS_IF_UNKNOWN = 10000L;

	/**
	 * Test execution times less than this amount of milliseconds are raised to this value.
	 */
	private static final int MIN_REALISTIC_TEST_DURATION_IN_MS = 1;

	/**
	 * The score is recomputed before each round and after every selection, so it reflects coverage
	 * still missing at that moment, not a fixed per-test value.
	 */
	@Override
	protected <T extends IPrioritizableTests> double computeCurrentTestScore(T test, RoundContext context) {
		return computeCoveragePerTimeUnit(
				test.getDurationInMs(ASSUMED_TEST_DURATION_IN_MS_IF_UNKNOWN),
				test.getNumberOfCurrentAdditionallyCoveredMethods(),
				test.getNumberOfCoveredMethods());
	}

	/**
	 * Computes the details of the "score" formula (see {@code computeCurrent*Score(...)}).
	 * <p>
	 * The output is a factor that describes how much a test covers in comparison to its time requirement.
	 */
	protected static double computeCoveragePerTimeUnit(double testDurationInMs,
													   double currentAdditionalCoveredMethodsWeight,
													   double allCoveredMethodsWeight) {
		// Additional coverage is a subset of all coverage, so the difference taken next is never
		// negative.
		CCSMAssert.isTrue(currentAdditionalCoveredMethodsWeight <= allCoveredMethodsWeight,
				"Invalid method weights");
		double otherCoveredMethodWeight = allCoveredMethodsWeight - currentAdditionalCoveredMethodsWeight;

		// Example: 10 ms, 2 of 5 methods additional gives (5000*2 + 1*3 + 1) / 10 = 1000.4; with
		// nothing additional it is (5 + 1) / 10 = 0.6, so any new coverage dominates.
		double coverageContribution = FACTOR_FOR_ADDITIONAL_COVERAGE * currentAdditionalCoveredMethodsWeight
				+ FACTOR_FOR_NON_ADDITIONAL_COVERAGE * otherCoveredMethodWeight
				+ COVERAGE_CONTRIBUTION_CONSTANT;

		// Tests with 0 ms execution time would lead to a division by zero, so assume they take at least one ms.
		double durationInMs = Math.max(MIN_REALISTIC_TEST_DURATION_IN_MS, testDurationInMs);

		// Higher is better; an unknown duration counts as 10000 ms, which ranks untimed tests
		// below equally covering timed ones.
		return coverageContribution / durationInMs;
	}

}
