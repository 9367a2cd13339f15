package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * Implements test impact synchronization. Requires MethodInfoIndex and delta and updates a
 * read-write TestsToMethodsMapIndex and ImpactedTestsIndex.
 */
@ASolmeRioProcessor(description = "Implements test impact synchronization.")
public class TestImpactSynchronizer extends SolmeRioProcessorBase {

	/** The profiling monitor. */
	private IProfilingMonitor profilingMonitor;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision " +
			"currently processed.")
	public CommitDescriptor commit;

	/** The read-only method info index. */
	private MethodInfoIndex methodInfoIndex;
	/**
	 * One entry per parent commit; its length decides between the single-parent and multi-parent
	 * update strategy and the profiling section name.
	 */
	private MethodInfoIndex[] parentMethodInfoIndices;

	/** The read-only delta. */
	private KeyDelta methodInfoIndexDelta;

	/** The tests to methods mapping which will be updated by this processor. */
	private TestsToMethodsMapIndex testsToMethodsMapIndex;
	/**
	 * Never empty after setTestToMethodsMapIndices; the first entry is the parent used for the
	 * impacted tests update.
	 */
	private TestsToMethodsMapIndex[] parentTestsToMethodsMapIndices;

	/** The index that stores the latest state of all test executions */
	private TestExecutionIndex testExecutionIndex;

	/** Delta of the test execution index. */
	private KeyDelta testExecutionIndexDelta;

	/** Read-write impacted tests index. */
	@ASolmeRioFieldParameter(parameter = "impacted-tests", attribute = "rw-index", description = "The impacted tests" +
			" " +
			"index.")
	public ImpactedTestsIndex impactedTestsIndex;

	/**
	 * Set method info index, parent indices and delta.
	 */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "Index " +
			"containing method info.")
	public void setMethodInfoIndex(@ASolmeRioAttribute(name = "r-index", description = "The method info index.")
										   MethodInfoIndex methodInfoIndex,
								   @ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The parent method " +
										   "info indices.")
										   MethodInfoIndex[] parentMethodInfoIndices,
								   @ASolmeRioAttribute(name = "delta", description = "The delta.")
										   KeyDelta methodInfoIndexDelta) {
		this.methodInfoIndex = methodInfoIndex;
		this.parentMethodInfoIndices = parentMethodInfoIndices;
		this.methodInfoIndexDelta = methodInfoIndexDelta;
	}

	/**
	 * Set tests to methods mapping index and parent indices.
	 */
	@ASolmeRioParameter(name = "tests-to-methods", minOccurrences = 1, maxOccurrences = 1, description = "The tests to" +
			" " +
			"methods mapping index.")
	public void setTestToMethodsMapIndices(@ASolmeRioAttribute(name = "rw-index", description = "The tests to methods " +
			"mapping index") TestsToMethodsMapIndex testsToMethodsMapIndex,
										   @ASolmeRioAttribute(name = "r-all-parent-indexes", description =
												   "The previous tests to methods mapping indices.") TestsToMethodsMapIndex[] parentTestsToMethodsMapIndices) {
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		// An empty parent array becomes a single empty in-memory index, so
		// parentTestsToMethodsMapIndices[0] in process() always exists and a first commit merges
		// to no partitions.
		this.parentTestsToMethodsMapIndices = IndexUtils.ensureNotEmpty(parentTestsToMethodsMapIndices,
				() -> new TestsToMethodsMapIndex(new InMemoryStore())
		);
	}

	@ASolmeRioParameter(name = "test-executions", minOccurrences = 1, maxOccurrences = 1, description = "The test execution index.")
	public void setTestExecutionIndex(@ASolmeRioAttribute(name = "r-index", description = "The test execution index.") TestExecutionIndex index,
	                                  @ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta testExecutionIndexDelta) {
		testExecutionIndex = index;
		this.testExecutionIndexDelta = testExecutionIndexDelta;
	}

	/**
	 * Writes test executions, then the tests to methods mapping, then the impacted tests index;
	 * the last step reads the mapping written by the second.
	 */
	@Override
	public Void process() throws StorageException {
		// test executions are updated first
		var impactedTestsIndexUpdater = new ImpactedTestsIndexUpdater(commit.getTimestamp(), this.impactedTestsIndex);
		// Test executions are recorded before the early return below, so they are stored even when
		// no coverage exists yet.
		impactedTestsIndexUpdater.updateTestExecutions(testExecutionIndex, testExecutionIndexDelta);

		Set<String> mergedPartitionsOfAllParents = getMergedPartitions();
		// With no partitions in any parent, no test was ever mapped to a method, so neither the
		// mapping nor the impacted tests can change.
		if (mergedPartitionsOfAllParents.isEmpty()) {
        /*
        If the mergedPartitionsOfAllParents is empty, no coverage data exists and
        therefore there is nothing to update.
         */
			return null;
		}

		startProfiling("TestsToMethodsMapping update");

		List<MethodLocationMapper> methodLocationMapper = MethodLocationMapper.buildMethodLocationMappers(commit, methodInfoIndexDelta, methodInfoIndex, parentMethodInfoIndices);

		// Without method info changes the stored test to method mapping stays valid, and only the
		// impacted tests update below runs.
		if (!methodInfoIndexDelta.isEmpty()) {
			TestsToMethodsMappingUpdateStrategyBase testsToMethodsMappingUpdateStrategy =
					getTestsToMethodsMappingUpdateStrategy(methodLocationMapper);
			testsToMethodsMappingUpdateStrategy.update(testsToMethodsMapIndex);

			// add all partitions of the parents to the tests to methods mapping,
			// even though the map might already contain a partition with this name
			testsToMethodsMapIndex.addPartitions(mergedPartitionsOfAllParents);
		}

		endProfiling("TestsToMethodsMapping update");

		startProfiling("ImpactedTestsIndex update");

		// Only the first parent and its location mapper are used here, even for merge commits.
		impactedTestsIndexUpdater.updateMethodInfos(parentTestsToMethodsMapIndices[0],
				methodInfoIndexDelta, testsToMethodsMapIndex, methodLocationMapper.get(0));
		endProfiling("ImpactedTestsIndex update");

		return null;
	}

	/**
	 * Returns "Single parent" if the current revisions has a single parent.
	 * Returns "Multi parent" if the current revision was created by merging two branches in VCS.
	 */
	private String getSectionNameForUpdateStrategy() {
		if (parentMethodInfoIndices.length == 1) {
			return "Single parent";
		} else {
			return "Multi parent";
		}
	}

	/**
	 * Starts profiling with either "Single parent" or "Multi parent" as its section name.
	 */
	private void startProfiling(String section) {
		// The monitor is fetched on every start, and endProfiling reuses the one fetched by the
		// latest start, so each end needs a matching start first.
		profilingMonitor = getProcessorInfo().getProfilingMonitor();
		profilingMonitor.startProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	/**
	 * Ends profiling with either "Single parent" or "Multi parent" as its section name.
	 */
	private void endProfiling(String section) {
		// The section name must equal the one given to startProfiling; both derive it from the
		// same parent count.
		profilingMonitor.stopProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	/**
	 * Returns the partitions of all parent tests to methods mapping indices.
	 * Partitions with the same name are returned only once.
	 */
	private Set<String> getMergedPartitions() throws StorageException {
		// A set, so a partition present in several parents is counted once.
		Set<String> partitions = new HashSet<>();
		for (TestsToMethodsMapIndex testsToMethodsMapIndex : parentTestsToMethodsMapIndices) {
			partitions.addAll(testsToMethodsMapIndex.getPartitions());
		}
		return partitions;
	}

	/**
	 * Picks the strategy by parent count: exactly one parent gets the single-parent strategy with
	 * index 0, any other count, including zero, gets the multi-parent one.
	 */
	private TestsToMethodsMappingUpdateStrategyBase getTestsToMethodsMappingUpdateStrategy(List<MethodLocationMapper> methodLocationMapper) {
		if (parentMethodInfoIndices.length == 1) {
			return new SingleParentUpdateStrategy(methodInfoIndex, methodInfoIndexDelta, parentTestsToMethodsMapIndices[0], methodLocationMapper.get(0));
		} else {
			return new MultipleParentUpdateStrategy(methodInfoIndex, methodInfoIndexDelta, parentTestsToMethodsMapIndices, methodLocationMapper);
		}
	}
}
