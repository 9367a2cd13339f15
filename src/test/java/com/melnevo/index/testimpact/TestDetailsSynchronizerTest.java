/*
 * Checks that the test details synchronizer, run through ProcessorRun, creates test details for
 * executed tests that have none and leaves uploaded details alone, separately for each partition.
 * The test uses three executions at one commit: "adds" in the partitions "unit" and "ui", and
 * "removes" in "unit". Only "removes" already has uploaded details. The synchronizer gets the
 * executions as a read index plus a delta of their keys, and writes into the shared test details
 * index, which the assertions read back.
 */
package com.melnevo.index.testimpact;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.ProcessorRun;

/**
 * The test details synchronizer, run by the processor driver with the parameters its trigger of the test impact
 * configuration gets, on uploaded test executions.
 */
class TestDetailsSynchronizerTest {

	/** Directory for the temporary files of the run. */
	@TempDir
	Path temp;

	/**
	 * Executed tests without uploaded details get details of their own in the partition of their execution, found by
	 * the test's uniform path as the test impact service looks them up; uploaded details are kept.
	 */
	@Test
	void addsDetailsOfExecutedTests() throws Exception {
		// The timestamp 1000 shows up again as the last-changed timestamp of the details the run
		// creates (see the assertion near the end).
		CommitDescriptor commit = new CommitDescriptor(1000);
		TestExecution adds = TestExecution.Builder.fromRelativePath("shop/CartTest/adds")
				.setResult(ETestExecutionResult.PASSED).build();
		TestExecution removes = TestExecution.Builder.fromRelativePath("shop/CartTest/removes")
				.setResult(ETestExecutionResult.FAILURE).build();
		TestExecutionIndex executions = new TestExecutionIndex(new InMemoryStore());
		PairList<UniformPath, TestExecutionWithPartition> executed = new PairList<>();
		executed.add(adds.toUniformPath(), new TestExecutionWithPartition(adds, "unit", commit, List.of()));
		executed.add(removes.toUniformPath(), new TestExecutionWithPartition(removes, "unit", commit, List.of()));
		// The same test runs in a second partition, so details have to be created for each
		// partition and not just once for each test.
		executed.add(adds.toUniformPath(), new TestExecutionWithPartition(adds, "ui", commit, List.of()));
		executions.setTestsForUniformPaths(executed);
		TestDetailsIndex details = new TestDetailsIndex(new InMemoryStore());
		// These uploaded details, with content "content", exist only for "removes" in "unit". The
		// run must keep them, not replace them.
		details.setTestDetails("unit", commit, PairList.from(removes.getUniformPath(),
				new TestDetails(removes.getUniformPath(), "src/CartTest.java", "content")));

		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("commit.value", commit);
		parameters.add(TestDetailsIndex.INDEX_NAME + ".rw-index", details);
		parameters.add(TestExecutionIndex.INDEX_NAME + ".r-index", executions);
		// The delta lists one key for each stored execution, each built from partition and uniform
		// path. These are the keys the run treats as changed; no keys are deleted.
		parameters.add(TestExecutionIndex.INDEX_NAME + ".delta", KeyDelta.fromStrings(
				List.of(PartitionIndexBase.makeKey("unit", adds.toUniformPath()),
						PartitionIndexBase.makeKey("unit", removes.toUniformPath()),
						PartitionIndexBase.makeKey("ui", adds.toUniformPath())), List.of()));
		// The index contents are only checked after ProcessorRun.run has reported
		// RUN_SUCCESSFULLY.
		assertThat(ProcessorRun.run(TestDetailsSynchronizer.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);

		List<TestDetails> unit = details.getTestDetails("unit", List.of(adds.toUniformPath(), removes.toUniformPath()));
		assertThat(unit).extracting(TestDetails::getUniformPath).containsExactly(adds.getUniformPath(),
				removes.getUniformPath());
		// Details the run creates have null content, while the uploaded ones keep "content". The
		// order matches the requested paths.
		assertThat(unit).extracting(TestDetails::getContent).containsExactly(null, "content");
		assertThat(unit.getFirst().getLastChangedTimestamp()).isEqualTo(1000);
		// The "ui" partition holds only "adds", which shows that the uploaded details of "removes"
		// in "unit" were not copied into it.
		assertThat(details.getAllTestDetails("ui")).extracting(TestDetails::getUniformPath)
				.containsExactly(adds.getUniformPath());
	}
}
