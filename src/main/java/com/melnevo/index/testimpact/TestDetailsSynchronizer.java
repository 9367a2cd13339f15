package com.melnevo.index.testimpact;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link TestDetailsIndex} in step with the uploaded test executions: a test that was
 * executed but for which no details were uploaded gets details of its own (without source path
 * and content), so it is known as a test of its partition (e.g. to tell new tests for test impact
 * analysis). Details that were uploaded are never overwritten.
 */
@ASolmeRioProcessor(description = "Synchronizes the test details with the uploaded test executions.")
public class TestDetailsSynchronizer extends SolmeRioProcessorBase {

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The test details index to update. */
	@ASolmeRioFieldParameter(parameter = TestDetailsIndex.INDEX_NAME, attribute = "rw-index", description = "The test details index.")
	public TestDetailsIndex testDetailsIndex;

	/** The index holding the latest execution of each test. */
	private TestExecutionIndex testExecutionIndex;

	/** The delta of the test execution index. */
	private KeyDelta testExecutionDelta;

	/** Sets the test execution index and its delta. */
	@ASolmeRioParameter(name = TestExecutionIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The test execution index.")
	public void setTestExecutionIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The test execution index.") TestExecutionIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.testExecutionIndex = index;
		this.testExecutionDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {
		List<String> changedKeys = testExecutionDelta.getAddedOrChangedKeysAsStrings();
		if (changedKeys.isEmpty()) {
			return null;
		}

		// Group the executed tests by partition, as the test details are stored per partition.
		ListMap<String, String> testsByPartition = new ListMap<>();
		for (TestExecutionWithPartition test : testExecutionIndex.getTestsForKeys(changedKeys)) {
			if (test != null) {
				testsByPartition.add(test.getPartition(), test.getTestExecution().getUniformPath());
			}
		}

		for (String partition : testsByPartition.getKeys()) {
			addMissingTestDetails(partition, testsByPartition.getCollection(partition));
		}
		return null;
	}

	/** Adds details for those of the given tests of the partition that have none yet. */
	private void addMissingTestDetails(String partition, List<String> testPaths) throws StorageException {
		List<TestDetails> existingDetails = testDetailsIndex.getTestDetails(partition,
				CollectionUtils.map(testPaths, TestUniformPathUtils::convertToUniformPath));
		PairList<String, TestDetails> newDetails = new PairList<>();
		for (int i = 0; i < testPaths.size(); i++) {
			if (existingDetails.get(i) == null) {
				newDetails.add(testPaths.get(i), new TestDetails(testPaths.get(i), null, null));
			}
		}
		if (!newDetails.isEmpty()) {
			testDetailsIndex.setTestDetails(partition, commit, newDetails);
		}
	}
}
