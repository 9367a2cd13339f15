package com.melnevo.index.testimpact;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.core.trigger.MergeCommitAnalysisStepBase;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionDeltaIndex;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Responsible for merging test execution deltas for merge commits to the same state as reparenting would produce.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestExecutionMerger extends MergeCommitAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The test execution index to merge into */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	/** The test execution indices of the direct parents */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TestExecutionIndex> parentTestExecutionIndices;

	/** The execution unit index to merge into */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExecutionUnitIndex executionUnitIndex;

	/** The execution unit indices of the direct parents */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<ExecutionUnitIndex> parentExecutionUnitIndices;

	/** The test execution delta of the commit in the index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionDeltaIndex testExecutionDeltaIndex;

	/** Allows accessing commit information for individual commits */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@Override
	public void processMergeCommit() throws StorageException, ExecutionException {
		// Affected tests are the union of all tests touched by deltas on the unmerged commits, so
		// only those need merging instead of the whole index.
		Set<PartitionAndPath> affectedTests = collectAffectedTests(
				(ParentedCommitDescriptor) CCSMAssert.checkedCast(getSchedulingCommit(), ParentedCommitDescriptor.class),
				testExecutionDeltaIndex,
				commitDescriptorIndex);

		// The merge commit's own delta records the same affected tests, so later steps see what
		// this merge changed.
		testExecutionDeltaIndex.insertOrMerge(getSchedulingCommit(), affectedTests);

		// Works in parallel batches; each chunk writes disjoint keys, so the order between batches
		// does not matter.
		executeInParallelBatches(new ArrayList<>(affectedTests), affectedTestsChunk -> {
			testExecutionIndex.setTestExecutions(
					mergeTestExecutions(parentTestExecutionIndices, affectedTestsChunk, this::mergeTests,
							(index, partitionAndPaths) -> index
									.getTestExecutionsForPartitionAndPaths(partitionAndPaths)));
			// Execution units go through the same merge as test executions, so both indexes stay
			// consistent for every affected test.
			executionUnitIndex.setExecutionUnits(
					mergeTestExecutions(parentExecutionUnitIndices, affectedTestsChunk, ExecutionUnit::merge,
							ExecutionUnitIndex::getExecutionUnits));
		});
	}

	/** Merges the test executions from all parents into one for the scheduling commit. */
	private TestExecutionWithPartition mergeTests(List<TestExecutionWithPartition> tests) {
		// Stamps the merged result with the scheduling commit rather than with either parent.
		return TestExecutionWithPartition.merge(getSchedulingCommit(), tests);
	}

	/** Merges the values of the given affected tests from all parent indexes using the given merge function. */
	@VisibleForTesting
	static <T extends Serializable, Index extends PartitionIndexBase> PairList<PartitionAndPath, T> mergeTestExecutions(
			List<Index> parentTestExecutionIndices,
			List<PartitionAndPath> affectedTests, Function<List<T>, T> mergeFunction,
			CollectionUtils.BiFunctionWithException<Index, List<PartitionAndPath>, List<T>, StorageException> valueAccessor)
			throws StorageException {
		// A merge commit needs at least two parents, so one index means the step was scheduled for
		// an ordinary commit.
		Preconditions.checkState(parentTestExecutionIndices.size() > 1,
				"Expecting more than two parent indexes for merge commit.");

		ListMap<PartitionAndPath, T> allParentPathsAndTests = getTestExecutionsByPartitionAndPath(
				parentTestExecutionIndices, affectedTests, valueAccessor);

		PairList<PartitionAndPath, T> values = new PairList<>();
		// Tests missing from every parent have no key here and are skipped, so nothing is written
		// for them.
		for (PartitionAndPath partitionAndPath : allParentPathsAndTests.getKeys()) {
			List<T> testExecutionWithPartitions = allParentPathsAndTests.getCollection(partitionAndPath);
			// The list holds one value per parent that has the test, between one and the number of
			// parents, in parent order.
			T mergedExecution = mergeFunction.apply(testExecutionWithPartitions);
			values.add(partitionAndPath, mergedExecution);
		}

		return values;
	}

	/**
	 * Collects the test executions from all parent projects / indexes and groups them by partition and path, so that
	 * they can be merged easily into a single list for each test.
	 */
	private static <T extends Serializable, Index extends PartitionIndexBase> ListMap<PartitionAndPath, T> getTestExecutionsByPartitionAndPath(
			List<Index> parentTestExecutionIndices,
			List<PartitionAndPath> affectedTests,
			CollectionUtils.BiFunctionWithException<Index, List<PartitionAndPath>, List<T>, StorageException> valueAccessor)
			throws StorageException {
		ListMap<PartitionAndPath, T> allParentPathsAndTests = new ListMap<>();
		for (Index parentTestExecutionIndex : parentTestExecutionIndices) {
			// The accessor returns values in the order of affectedTests, and forEach pairs them by
			// position.
			List<T> testExecutions = valueAccessor.apply(parentTestExecutionIndex, affectedTests);
			CollectionUtils.forEach(affectedTests, testExecutions, (test, testExecution) -> {
				// A null means this parent has no entry for the test; it is skipped so merge
				// functions never see nulls.
				if (testExecution != null) {
					allParentPathsAndTests.add(test, testExecution);
				}
			});
		}
		return allParentPathsAndTests;
	}

	/**
	 * Collects affected tests as all tests that have a delta created over the unmerged commits.
	 */
	@VisibleForTesting
	static Set<PartitionAndPath> collectAffectedTests(ParentedCommitDescriptor schedulingCommit,
			TestExecutionDeltaIndex testExecutionDeltaIndex, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		List<ParentedCommitDescriptor> unmergedCommits = TestDeltaCalculator.getUnmergedCommits(schedulingCommit,
				commitDescriptorIndex);
		LOGGER.info("Processing {} unmerged commits.", unmergedCommits.size());
		Set<PartitionAndPath> affectedTests = new HashSet<>();

		// Reads delta entries in chunks of 500 commits; for example, 1200 unmerged commits give
		// three reads of 500, 500 and 200.
		List<List<ParentedCommitDescriptor>> commitChunks = Lists.partition(new ArrayList<>(unmergedCommits), 500);
		for (List<ParentedCommitDescriptor> commitChunk : commitChunks) {
			List<TestExecutionDeltaIndex.TestExecutionDelta> testExecutionDeltas = testExecutionDeltaIndex
					.getEntries(commitChunk);
			for (TestExecutionDeltaIndex.TestExecutionDelta testExecutionDelta : testExecutionDeltas) {
				// Commits without a recorded delta yield null entries and add no tests.
				if (testExecutionDelta == null) {
					continue;
				}
				affectedTests.addAll(testExecutionDelta.getAffectedTests());
			}
		}
		LOGGER.info("{} tests need to be merged.", affectedTests.size());
		return affectedTests;
	}

}
