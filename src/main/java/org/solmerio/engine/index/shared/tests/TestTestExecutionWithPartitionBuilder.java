package org.solmerio.engine.index.shared.tests;

import com.melnevo.commons.commit.CommitDescriptorTestUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Builder which produces test values for {@link TestExecutionWithPartition}. */
public class TestTestExecutionWithPartitionBuilder {
	private String uniformPath;
	private long durationSeconds;
	private ETestExecutionResult result;
	private String message;
	private CommitDescriptor commit;
	private String partition;
	private boolean isArtificialMergeTestExecution;
	/**
	 * Filled only by withCommit and never cleared.
	 */
	private List<CommitDescriptor> predecessorCommits = new ArrayList<>();

	/**
	 * Returns a new builder with filled in default values. Use the chaining API to
	 * further configure the builder.
	 */
	public static TestTestExecutionWithPartitionBuilder someTestExecution() {
		// A null message means the default execution has no failure message.
		return new TestTestExecutionWithPartitionBuilder().withUniformPath("TestClass/testCase").withDurationSeconds(1)
				.withResult(ETestExecutionResult.PASSED).withMessage(null)
				.withCommit(CommitDescriptorTestUtils.masterCommit(1)).withPartition("Unit Tests")
				.withIsArtificialMergeTestExecution(false);
	}

	/** Sets the uniform path of the test. */
	public TestTestExecutionWithPartitionBuilder withUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
		return this;
	}

	/** Sets the test duration in seconds. */
	public TestTestExecutionWithPartitionBuilder withDurationSeconds(long durationSeconds) {
		this.durationSeconds = durationSeconds;
		return this;
	}

	/** Sets the test result for this test execution. */
	public TestTestExecutionWithPartitionBuilder withResult(ETestExecutionResult result) {
		this.result = result;
		return this;
	}

	/** Sets the failure message for this test execution. */
	public TestTestExecutionWithPartitionBuilder withMessage(String message) {
		this.message = message;
		return this;
	}

	/** Sets the commit of this test execution. */
	public TestTestExecutionWithPartitionBuilder withCommit(CommitDescriptor commit) {
		this.commit = commit;
		// Only parented commits add predecessors, and their parents are appended to any added
		// before, not replacing them; a plain commit leaves the list as it is.
		if (commit instanceof ParentedCommitDescriptor) {
			predecessorCommits.addAll(((ParentedCommitDescriptor) commit).getParentCommits());
		}
		return this;
	}

	/** Sets the partition of this test execution. */
	public TestTestExecutionWithPartitionBuilder withPartition(String partition) {
		this.partition = partition;
		return this;
	}

	/** Sets whether this test execution is an artificial merge test execution. */
	public TestTestExecutionWithPartitionBuilder withIsArtificialMergeTestExecution(
			boolean isArtificialMergeTestExecution) {
		this.isArtificialMergeTestExecution = isArtificialMergeTestExecution;
		return this;
	}

	/** Builds a new {@link TestExecutionWithPartition} from the given configuration. */
	public TestExecutionWithPartition build() {
		// The relative path is converted here, at build time, so withUniformPath stores the raw
		// string.
		TestExecution testExecution = TestExecution
				.Builder.fromPath(UniformPathCompatibilityUtil.convertRelative(uniformPath)).setResult(result)
				.setDuration(Duration.ofSeconds(durationSeconds)).setFailureMessage(message).build();

		return new TestExecutionWithPartition(testExecution, partition, commit, predecessorCommits,
				isArtificialMergeTestExecution);
	}
}
