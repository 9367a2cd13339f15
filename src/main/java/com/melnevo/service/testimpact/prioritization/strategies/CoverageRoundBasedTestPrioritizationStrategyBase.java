package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Rounds that pick tests greedily by coverage, shrinking the set of methods still to test after
 * each pick.
 */
public abstract class CoverageRoundBasedTestPrioritizationStrategyBase
		extends RoundBasedTestPrioritizationStrategyBase {

	@Override
	public void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> tests)
			throws StorageException {
		// Both coverage and duration must be loaded before scoring, since the score reads covered
		// methods and test duration.
		preprocessingStepManager.getStep(LoadCoveredMethodsStep.class).execute(tests);
		preprocessingStepManager.getStep(LoadTestDurationStep.class).execute(tests);
	}

	@Override
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(Set<T> availableTests,
			RoundContext context) {
		// Only tests carrying this round's selection reason take part in the round.
		Set<T> filteredTests = CollectionUtils.filterToSet(availableTests,
				ETestSelectionReason.containsAnyFilter(context.roundState.getRelevantTestSelectionReason()));
		// In the last round no test has the reason, so the remaining tests are all ordered here
		// instead of being left out of the result.
		if (filteredTests.isEmpty() && context.roundState.isEndState()) {
			// Instead of returning the empty set, return all remaining tests as part of the last
			// prioritization round.
			return availableTests;
		}
		return filteredTests;
	}

	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(
			Set<T> availableTests,
			RoundContext context) {
		// Methods already covered are dropped from each test's additional coverage only while a
		// test covering changes remains; otherwise additional coverage stays as loaded.
		if (context.roundState.isCoverageBasedPrioritizationRound()) {
			// As long as tests covering changes remain, restrict the additionally covered methods
			// of all tests to the methods that still need to be tested.
			boolean testsCoveringChangesRemain = availableTests.stream()
					.anyMatch(ETestSelectionReason.containsAnyFilter(ETestSelectionReason.COVERS_CHANGES));
			if (testsCoveringChangesRemain) {
				availableTests.forEach(test -> test.retainAdditionallyCoveredMethods(context.methodsToTest));
			}
		}
		// Scores are computed after the retain step so they use the reduced additional coverage.
		super.updateTestInfosBeforePrioritizationRound(availableTests, context);
	}

	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(Set<T> availableTests,
			T selectedTest, RoundContext context) {
		// Compute new "additionally covered method count" for all tests. This means the following:
		// For each remaining test to be prioritized:
		// Remove all coverage information regarding elements that the just selected test has coverage for,
		// and then count again how many methods the test still covers at least once.
		// The test with the highest additional coverage will be selected next.
		context.methodsToTest.removeAll(selectedTest.getCoveredMethods());
		// Runs after methodsToTest shrinks so rescored tests see only still-uncovered methods.
		super.updateTestInfosAfterTestSelection(availableTests, selectedTest, context);
	}

	@Override
	protected <T extends IPrioritizableTests> boolean shouldAbortPrioritizationRound(Set<T> availableTests,
			RoundContext context) {
		// Non-coverage rounds run until their filtered tests are used up.
		if (!context.roundState.isCoverageBasedPrioritizationRound()) {
			return false;
		}

		// In this round we only want to prioritize tests according to their additional coverage.
		// As soon as no test adds anything to the change coverage we abort and move to the next round
		// (or end prioritization because no tests and no changes remain)
		return availableTests.stream().mapToLong(IPrioritizableTests::getNumberOfCurrentAdditionallyCoveredMethods)
				.sum() == 0;
	}

}
