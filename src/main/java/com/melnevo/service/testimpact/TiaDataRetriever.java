/*
 * Collects the data needed to select and prioritize tests for one impact analysis request. The
 * constructor opens every index up front, and getTestPrioritizationData is the main entry point.
 * It gathers impacted tests from stored impact reasons, from changed test details in the stored
 * partitions and from the request's own test list. Along the way it fills a list of changed
 * methods, and it can append all remaining tests as non-impacted. Every query reads the shared
 * request options for partitions, the baseline and the optional list of tests available for
 * execution.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieves relevant data regarding test impact analysis and test prioritization from the melnevo storage. To not
 * execute queries multiple times, but still open indexes early, create for each request a new TiaDataRetriever
 * instance.
 */
public class TiaDataRetriever {

	/** mock partition marker for cases when adding new tests to a list of available tests */
	private static final String NEW_TESTS_PARTITION = "new_tests_partition";
	/**
	 * Shared by every query: supplies the partitions, the baseline timestamp, the end commit and
	 * the optional test list, which is null for GET requests.
	 */
	private final TiaRequestOptions requestOptions;

	/**
	 * Opened once in the constructor and reused by all queries of this request.
	 */
	private TestDetailsIndex testDetailsIndex;
	private TestExecutionIndex testExecutionIndex;
	private TestsToMethodsMapIndex testsToMethodsMapIndex;
	private ImpactedTestsIndex impactedTestsIndex;
	private BranchAnalysisStateIndex branchAnalysisStateIndex;

	/**
	 * Four indexes are read at the history state of the end commit, so results reflect storage as
	 * of that commit. The branch analysis state index is opened without that history option.
	 */
	TiaDataRetriever(TiaRequestOptions requestOptions, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(requestOptions.endCommit);

		this.requestOptions = requestOptions;
		testDetailsIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(TestDetailsIndex.class,
				historyAccessOption);
		testExecutionIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(TestExecutionIndex.class,
				historyAccessOption);
		testsToMethodsMapIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(TestsToMethodsMapIndex.class,
				historyAccessOption);
		impactedTestsIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(ImpactedTestsIndex.class,
				historyAccessOption);
		branchAnalysisStateIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(
				BranchAnalysisStateIndex.class, null);
	}

	/**
	 * Union of stored tests changed since the baseline and request tests that are unknown or whose
	 * content differs; the second source only applies when a test list was sent.
	 */
	private Collection<PrioritizableTest> getAddedOrModifiedTests() throws StorageException {
		Set<PrioritizableTest> result = getAddedOrModifiedTestsFromDatabase();
		if (requestOptions.containsAvailableTests()) {
			result.addAll(
					getAddedAndModifiedTestsFromList(requestOptions.testsAvailableForExecution, requestOptions.partitions));
		}

		return result;
	}

	/**
	 * Retrieves all tests whose contents changed and are not covered for the given partitions
	 */
	private Set<PrioritizableTest> getAddedOrModifiedTestsFromDatabase() throws StorageException {
		Set<PrioritizableTest> result = new HashSet<>();
		for (String partition : requestOptions.partitions) {
			List<TestDetails> relevantTestDetails = testDetailsIndex.getAllTestDetails(partition);
			// The executions are looked up for exactly the detail paths, and the two lists are
			// walked together below, so each detail is matched with its execution.
			List<TestExecutionWithPartition> relevantTestExecutions = testExecutionIndex
					.getTestsForUniformPaths(partition, CollectionUtils.map(relevantTestDetails, TestDetails::toUniformPath));
			CollectionUtils.forEach(relevantTestDetails, relevantTestExecutions,
					(testDetails, testExecution) -> {
						// Both comparisons are strict on the "changed" side. With baseline 100, a
						// test changed at 100 is ignored. One changed at 150 with its last
						// execution at 120 is added, but with its last execution at 200 it is not.
						if (testDetails.getLastChangedTimestamp() <= requestOptions.baselineTimestamp) {
							// test was added/modified before baseline -> nothing changed since baseline -> ignore test
							return;
						}
						if (testExecution == null || testDetails.getLastChangedTimestamp() > testExecution.getTimestamp()) {
							// test never covered or changed after last execution
							result.add(PrioritizableTest.createForAddedOrModifiedTest(testDetails, partition));
						}
					});
		}
		return result;
	}

	/**
	 * Retrieves all tests from the testPathsAvailableForExecution list that are not known yet or whose content differs
	 * from the stored test details.
	 */
	private Set<PrioritizableTest> getAddedAndModifiedTestsFromList(
			Map<UniformPath, ClusteredTestDetails> testPathsAvailableForExecution, Set<String> partitions)
			throws StorageException {

		// Built from the map's values, so each path can be used below as a key into the same map;
		// keys were created with the same toUniformPath conversion.
		List<UniformPath> testUniformPathsAvailableForExecution = CollectionUtils
				.map(testPathsAvailableForExecution.values(), TestDetails::toUniformPath);
		List<TestDetails> alreadyKnownTestDetailsList = testDetailsIndex
				.getTestDetails(partitions, testUniformPathsAvailableForExecution);

		Set<PrioritizableTest> result = new HashSet<>();
		CollectionUtils.forEach(testUniformPathsAvailableForExecution, alreadyKnownTestDetailsList,
				(testUniformPathForExecution, existingTestDetails) -> {
					TestDetails testDetailsFromRequest = testPathsAvailableForExecution.get(testUniformPathForExecution);
					// A null stored detail means the test is unknown, so it is added. Matching
					// tests are tagged with the mock partition, not a real one.
					if (isAddedOrChangedTest(existingTestDetails, testDetailsFromRequest)) {
						result.add(
								PrioritizableTest.createForAddedOrModifiedTest(testDetailsFromRequest, NEW_TESTS_PARTITION));
					}
				});

		return result;
	}

	private static boolean isAddedOrChangedTest(TestDetails existingTest, TestDetails testFromRequest) {
		// Objects.equals tolerates null content on either side; two null contents count as
		// unchanged.
		return existingTest == null || !Objects.equals(testFromRequest.getContent(), existingTest.getContent());
	}

	private Collection<PrioritizableTest> getNonImpactedTests(Set<PrioritizableTest> impactedTests)
			throws StorageException {
		// Every remaining test gets COVERS_OTHER. Removing the impacted set relies on
		// PrioritizableTest equality to drop tests already selected for another reason.
		Set<PrioritizableTest> nonImpactedTests = retrieveTestForPrioritization(getAllTests(),
				ETestSelectionReason.COVERS_OTHER);
		nonImpactedTests.removeAll(impactedTests);
		return nonImpactedTests;
	}

	private List<PartitionAndTest> getAllTests() throws StorageException {
		List<PartitionAndTest> allTests = testsToMethodsMapIndex.getAllTests(requestOptions.partitions);
		if (requestOptions.containsAvailableTests()) {
			// With a PUT test list, only tests the caller can actually run are kept.
			allTests.removeIf(test -> !requestOptions.testsAvailableForExecution.containsKey(test.getUniformPath()));
		}
		return allTests;
	}

	private static Set<PrioritizableTest> retrieveTestForPrioritization(List<PartitionAndTest> testUniformPaths,
																		   ETestSelectionReason testSelectionReason)
	{
		// Mapped into a set, so entries yielding equal prioritizable tests collapse into one.
		return CollectionUtils.mapToSet(testUniformPaths,
				test -> retrieveTestForPrioritization(test, testSelectionReason));
	}

	private static PrioritizableTest retrieveTestForPrioritization(PartitionAndTest test,
																			 ETestSelectionReason testSelectionReason) {
		return new PrioritizableTest(TestUniformPathUtils.convertToTestId(test.getUniformPathAsString()),
				testSelectionReason, test.getPartition());
	}

	/** retrieves all methods that being covered for each test differentiated by partition */
	public Collection<Set<String>> getCoveredMethodsPerTest(Set<PrioritizableTest> testSet) throws StorageException {
		// Each test is converted back to its partition and path so the index can look up its
		// covered methods.
		List<PartitionAndTest> relevantPartitionAndTests = CollectionUtils
				.map(testSet, PrioritizableTest::createPartitionAndTest);
		return testsToMethodsMapIndex.getMethodsCoveredBy(relevantPartitionAndTests);
	}

	/** retrieves the test executions of the given test uniform paths in the given partition */
	public List<TestExecutionWithPartition> getTestExecutions(String partition, List<UniformPath> testUniformPaths)
			throws StorageException {
		return testExecutionIndex.getTestsForUniformPaths(partition, testUniformPaths);
	}

	boolean isRequestedCommitProcessed() throws StorageException {
		AnalysisState analysisState = branchAnalysisStateIndex
				.getAnalysisState(requestOptions.endCommit.getBranchName());
		// Example: if the branch state is at 500 and the end commit is at 480, the commit counts
		// as processed; at 470 it does not.
		return analysisState.getTimestamp() >= requestOptions.endCommit.getTimestamp();
	}

	/**
	 * retrieves all impacted tests and collects all changed methods for all impacted tests
	 */
	private Set<PrioritizableTest> getImpactedTestsAndCollectMethodsToTest(List<MethodLocation> methodsToTest)
			throws StorageException {
		Set<PrioritizableTest> impactedTests = new HashSet<>();

		// The checks have a fixed precedence: fail, then skip, then code change. A test that
		// failed and also covers changes is tagged PREVIOUSLY_FAILED, and its changed methods are
		// not added to methodsToTest.
		impactedTestsIndex.getAllImpactedTests().forEach((test, impactReason) -> {
			if (impactReason.isFailReason()) {
				impactedTests.add(retrieveTestForPrioritization(test, ETestSelectionReason.PREVIOUSLY_FAILED));
			} else if (impactReason.isSkipReason()) {
				impactedTests.add(retrieveTestForPrioritization(test, ETestSelectionReason.PREVIOUSLY_SKIPPED));
			} else if (impactReason.isCodeChangeReasonAfter(requestOptions.baselineTimestamp)) {
				Set<MethodLocation> changedMethodLocations = impactReason
						.getChangedMethodLocations(requestOptions.baselineTimestamp);
				ETestSelectionReason selectionReason;
				// A code-change reason after the baseline with no remaining changed method
				// locations is treated as covering deleted code.
				if (changedMethodLocations.isEmpty()) {
					selectionReason = ETestSelectionReason.COVERS_DELETED;
				} else {
					selectionReason = ETestSelectionReason.COVERS_CHANGES;
				}
				impactedTests.add(retrieveTestForPrioritization(test, selectionReason));
				// methodsToTest is an output list filled as a side effect; it is a list, so the
				// same method may appear more than once.
				methodsToTest.addAll(changedMethodLocations);
			}
		});

		impactedTests.addAll(getAddedOrModifiedTests());

		// Drops tests absent from the PUT list; with a GET request nothing is removed.
		impactedTests.removeIf(requestOptions::testNoLongerExists);

		return impactedTests;
	}

	TestPrioritizationData getTestPrioritizationData() throws StorageException {
		// Passed in empty and filled by the impacted-test collection, so that call must come
		// before it is used.
		ArrayList<MethodLocation> methodsToTest = new ArrayList<>();
		Set<PrioritizableTest> impactedTests = getImpactedTestsAndCollectMethodsToTest(methodsToTest);

		if (requestOptions.includeNonImpactedTests) {
			// The impacted set is passed in, so only tests not already impacted are appended.
			impactedTests.addAll(getNonImpactedTests(impactedTests));
		}

		return new TestPrioritizationData(requestOptions, impactedTests, methodsToTest);
	}
}
