package com.melnevo.index.testimpact;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/** Class that updates the {@link ImpactedTestsIndex} for various events. */
public class ImpactedTestsIndexUpdater {

    /** The timestamp (commit) on which the update was invoked. */
    private final long commitTimestamp;

    /** The index that should be updated. */
    private final ImpactedTestsIndex impactedTestsIndex;

    /* package */ ImpactedTestsIndexUpdater(long commitTimestamp, ImpactedTestsIndex impactedTestsIndex) {
        this.commitTimestamp = commitTimestamp;
        this.impactedTestsIndex = impactedTestsIndex;
    }

    /**
     * Updates the index that a set of (non-empty) method info changes occurred.
     *
     * @param parentTestsToMethodsMapIndex The {@link TestsToMethodsMapIndex} that holds the transitive closure of
     *                                     coveredTests as of the parent commit/timestamp.
     * @param methodInfoIndexDelta         The {@link KeyDelta} on the {@link MethodInfoIndex}.
     * @param testsToMethodsMapIndex       The current {@link TestsToMethodsMapIndex} as of the current commit/timestamp.
     * @param methodLocationMapper         The {@link MethodLocationMapper} that maps between parent and child method locations.
     */
    public void updateMethodInfos(TestsToMethodsMapIndex parentTestsToMethodsMapIndex, KeyDelta methodInfoIndexDelta,
            TestsToMethodsMapIndex testsToMethodsMapIndex, MethodLocationMapper methodLocationMapper)
            throws StorageException {

        if (methodInfoIndexDelta.isEmpty()) {
            // if there were no changes to the index, we don't have to do anything
            return;
        }

        // All reasons are loaded and remapped to the child revision's method locations before new
        // reasons merge in, so old and new reasons refer to the same locations.
        Map<PartitionAndTest, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();
        impactedTests.values()
                .forEach(impactReason -> impactReason.transform(methodLocationMapper::mapParentToChildMethodLocation));

        // mark tests that cover method infos that have been deleted as impacted
        List<PartitionAndTest> testsCoveringDeletion =
                getImpactedTests(parentTestsToMethodsMapIndex,
                        methodLocationMapper.getMethodLocationsDeletedInChildRevision());
        ImpactReason deletionReason = ImpactReason.codeDeletionAt(commitTimestamp);
        mergeImpactedTests(impactedTests, testsCoveringDeletion, deletionReason);

        // add impacted tests that cover methods whose body has changed
        Set<String> changedMethods = methodLocationMapper.getMethodLocationsInChildRevisionWithChangedMethodBody();
        // Changed bodies are looked up in the current coverage, using child-revision locations.
        List<PartitionAndTest> testsCoveringChange = getImpactedTests(testsToMethodsMapIndex, changedMethods);
        ImpactReason codeChangeReason = ImpactReason.codeChangeAt(commitTimestamp, changedMethods);
        mergeImpactedTests(impactedTests, testsCoveringChange, codeChangeReason);

        // The whole map is written back, replacing existing reasons, so tests untouched by this
        // change keep their remapped reasons.
        impactedTestsIndex.insertOrReplaceImpactedTests(impactedTests);
    }

    /**
     * Returns a list of all tests that are impacted for the given methods in the given test-wise coverage index.
     *
     * @param testsToMethodsMapIndex the test-wise coverage index.
     * @param methodInfos            A set of methods
     */
    private static List<PartitionAndTest> getImpactedTests(TestsToMethodsMapIndex testsToMethodsMapIndex,
            Set<String> methodInfos) throws StorageException {
        Set<String> allPartitions = new HashSet<>(testsToMethodsMapIndex.getPartitions());
        return testsToMethodsMapIndex.getAllCoveringTestsForMethodsMerged(allPartitions, methodInfos);
    }

    /**
     * Merges the {@link ImpactReason}s for a list of tests into the map of impacted tests.
     *
     * @param impactedTests The impacted tests
     * @param tests         A list of tests to merge with.
     * @param impactReason  The {@link ImpactReason} that should be merged.
     */
    private static void mergeImpactedTests(Map<PartitionAndTest, ImpactReason> impactedTests,
            List<PartitionAndTest> tests, ImpactReason impactReason) {
        for (PartitionAndTest test : tests) {
            // An existing reason for the test is combined with the new one through
            // ImpactReason.merge rather than overwritten.
            impactedTests.merge(test, impactReason, ImpactReason::merge);
        }
    }

    /**
     * Updates the index that a set of (non-empty) test execution changes occurred.
     *
     * @param testExecutionIndex      The current {@link TestExecutionIndex} as of the current commit/timestamp.
     * @param testExecutionIndexDelta The {@link KeyDelta} on the {@link TestExecutionIndex}.
     */
    public void updateTestExecutions(TestExecutionIndex testExecutionIndex, KeyDelta testExecutionIndexDelta)
            throws StorageException {

        if (testExecutionIndexDelta.isEmpty()) {
            // if there were no changes to the index, we don't have to do anything
            return;
        }

        // remove all deleted entries
        impactedTestsIndex.removeTestsByKey(testExecutionIndexDelta.getDeletedKeysAsStrings());

        // get changed test-executions
        List<String> addedOrChangedTestKeys = testExecutionIndexDelta.getAddedOrChangedKeysAsStrings();
        List<TestExecutionWithPartition> addedOrChangedTests =
                testExecutionIndex.getTestsForKeys(addedOrChangedTestKeys);

        ListMap<ETestExecutionResult, PartitionAndTest> testsByResult = groupByResult(addedOrChangedTests);

        // remove all passed tests
        impactedTestsIndex.removeTests(testsByResult.getCollectionOrEmpty(ETestExecutionResult.PASSED));

        // Reading after the removals matters; reading earlier would write the passed tests back.
        Map<PartitionAndTest, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();

        // insert test-executions
        mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.SKIPPED),
                ImpactReason.testResultOf(ETestExecutionResult.SKIPPED));
        mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.IGNORED),
                ImpactReason.testResultOf(ETestExecutionResult.IGNORED));
        mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.ERROR),
                ImpactReason.testResultOf(ETestExecutionResult.ERROR));
        mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.FAILURE),
                ImpactReason.testResultOf(ETestExecutionResult.FAILURE));

        impactedTestsIndex.insertOrReplaceImpactedTests(impactedTests);
    }

    /**
     * Groups given tests by their {@link ETestExecutionResult}.
     *
     * @param tests The tests to group.
     */
    private static ListMap<ETestExecutionResult, PartitionAndTest> groupByResult(List<TestExecutionWithPartition> tests) {
        ListMap<ETestExecutionResult, PartitionAndTest> result = new ListMap<>();
        for (TestExecutionWithPartition test : tests) {
            result.add(test.getTestExecution().getResult(),
                    new PartitionAndTest(test.getPartition(), test.getTestExecution().getUniformPath()));
        }
        return result;
    }

}
