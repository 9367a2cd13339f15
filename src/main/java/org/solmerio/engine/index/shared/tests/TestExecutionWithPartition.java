package org.solmerio.engine.index.shared.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Class that bundles all information of a {@link TestExecution} with more information about the partition it is
 * assigned to and the commit it was executed at.
 * <p>
 * The {@link #getPredecessorCommits() predecessor commits} all come before the commit and are stored sorted and
 * without duplicates.
 */
@ExportToTypeScript
public class TestExecutionWithPartition implements Serializable {

	private static final long serialVersionUID = 1;

	/** JSON field name */
	private static final String TEST_EXECUTION_PROPERTY = "testExecution";

	/** JSON field name */
	private static final String PARTITION_PROPERTY = "partition";

	/** JSON field name */
	private static final String COMMIT_PROPERTY = "commit";

	/** JSON field name */
	private static final String PREDECESSOR_COMMITS_PROPERTY = "predecessorCommits";

	/** Contains all information about the test result and duration. */
	@JsonProperty(TEST_EXECUTION_PROPERTY)
	private final TestExecution testExecution;

	/** This is the partition the test was executed in. */
	@JsonProperty(PARTITION_PROPERTY)
	private final String partition;

	/** The commit at which the test was executed. */
	@JsonProperty(COMMIT_PROPERTY)
	private final CommitDescriptor commit;

	/** Set to true if this is a merge test execution created from other {@link TestExecutionWithPartition}s. */
	@JsonProperty("isArtificialMergeTestExecution")
	private final boolean isArtificialMergeTestExecution;

	/** Set of {@link #commit}s which were predecessors of this one. */
	@JsonProperty(PREDECESSOR_COMMITS_PROPERTY)
	private final List<CommitDescriptor> predecessorCommits = new ArrayList<>();

	@JsonCreator
	public TestExecutionWithPartition(@JsonProperty(TEST_EXECUTION_PROPERTY) TestExecution testExecution,
			@JsonProperty(PARTITION_PROPERTY) String partition, @JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
			@JsonProperty(PREDECESSOR_COMMITS_PROPERTY) Collection<CommitDescriptor> predecessorCommits) {
		this(testExecution, partition, commit, predecessorCommits, false);
	}

	@VisibleForTesting
	TestExecutionWithPartition(TestExecution testExecution, String partition, CommitDescriptor commit,
			Collection<CommitDescriptor> predecessorCommits, boolean isArtificialMergeTestExecution) {
		// Every predecessor must be strictly before the commit according to compareTo, so a
		// predecessor equal to the commit also fails. This throws IllegalStateException, not
		// IllegalArgumentException.
		Preconditions.checkState(
				predecessorCommits.stream().allMatch(predecessorCommit -> predecessorCommit.compareTo(commit) < 0),
				"Predecessor commits " + predecessorCommits + " can't come after commit " + commit);
		this.testExecution = testExecution;
		this.partition = partition;
		this.commit = commit;
		this.isArtificialMergeTestExecution = isArtificialMergeTestExecution;
		// The values are copied into this object's own list. Duplicates are removed by equals and
		// the rest sorted by compareTo, so equals and hashCode do not depend on input order.
		predecessorCommits.stream()
				.distinct()
				.forEach(this.predecessorCommits::add);
		Collections.sort(this.predecessorCommits);
	}

	/**
	 * Information about the particular test execution.
	 */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/**
	 * @return the partition the {@link #getTestExecution() test execution} was part of.
	 */
	public String getPartition() {
		return partition;
	}

	/** The {@link CommitDescriptor} for which this was scanned. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the timestamp of the {@link #getCommit() commit} at which the test was executed. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** See {@link #predecessorCommits}. List is ordered and contains unique elements. */
	public List<CommitDescriptor> getPredecessorCommits() {
		return CollectionUtils.asUnmodifiable(predecessorCommits);
	}

	/**
	 * Returns the predecessor commits for a new execution of a test at the given commit: the commit of the test's
	 * previous execution, if there is one and it lies before the given commit, otherwise none.
	 */
	public static List<CommitDescriptor> predecessorCommitsOf(TestExecutionWithPartition previousExecution,
			CommitDescriptor commit) {
		if (previousExecution == null || previousExecution.getCommit().compareTo(commit) >= 0) {
			return Collections.emptyList();
		}
		return Collections.singletonList(previousExecution.getCommit());
	}

	/**
	 * Returns the timestamp of the latest predecessor commit, i.e. of the previous execution of the
	 * test, or 0 if there is none.
	 */
	public long getPredecessorTimestamp() {
		long result = 0;
		for (CommitDescriptor predecessor : predecessorCommits) {
			result = Math.max(result, predecessor.getTimestamp());
		}
		return result;
	}

	/** Is {@code true} if the {@link TestExecution} was created artificially as a
	 * {@link TestExecution#merge(Collection)} of multiple {@link TestExecutionWithPartition} instances.
	 */
	public boolean isArtificialMergeTestExecution() {
		return isArtificialMergeTestExecution;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TestExecutionWithPartition that = (TestExecutionWithPartition) o;
		// The flag takes part in equality, so a merged execution differs from an otherwise
		// identical plain one.
		return isArtificialMergeTestExecution == that.isArtificialMergeTestExecution
				&& Objects.equals(testExecution, that.testExecution)
				&& Objects.equals(partition, that.partition)
				&& Objects.equals(commit, that.commit)
				&& Objects.equals(predecessorCommits, that.predecessorCommits);
	}

	@Override
	public int hashCode() {
		return Objects
				.hash(testExecution, partition, commit, isArtificialMergeTestExecution, predecessorCommits);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Merge a non-empty list of {@link TestExecutionWithPartition} from the same partition into one at the given
	 * merge commit. A single element is returned as is.
	 * <p>
	 * Otherwise the test executions are merged via {@link TestExecution#merge(Collection)}, the commits of all given
	 * elements are stored as predecessors, and {@link #isArtificialMergeTestExecution} is set to {@code true}.
	 */
	public static TestExecutionWithPartition merge(CommitDescriptor mergeCommit,
												   Collection<TestExecutionWithPartition> testExecutionsWithPartition) {

		Preconditions.checkArgument(!testExecutionsWithPartition.isEmpty(),
				"Can't merge emtpy collection of test executions with partition.");
		if (testExecutionsWithPartition.size() == 1) {
			// A single element keeps its own commit rather than mergeCommit, and its merge flag is
			// not set to true.
			return testExecutionsWithPartition.iterator().next();
		}

		// The first element's partition is the reference that every other element must match.
		String uniquePartition = testExecutionsWithPartition.iterator().next().getPartition();
		List<TestExecution> testExecutions = new ArrayList<>();
		Set<CommitDescriptor> predecessorCommits = new HashSet<>();

		testExecutionsWithPartition.forEach(testExecutionWithPartition -> {
			String partition = testExecutionWithPartition.getPartition();
			// The inputs' commits become predecessors, so each must come strictly before
			// mergeCommit or the constructor throws.
			predecessorCommits.add(testExecutionWithPartition.getCommit());
			testExecutions.add(testExecutionWithPartition.getTestExecution());
			// A partition mismatch fails here, before any merging happens.
			CCSMAssert.isTrue(uniquePartition.equals(partition),
					() -> "Can't merge test executions from separate partitions: " + uniquePartition + "," + partition);
		});

		// This also requires all executions to share one uniform path, and throws otherwise.
		TestExecution mergedTestExecution = TestExecution.merge(testExecutions);
		return new TestExecutionWithPartition(mergedTestExecution, uniquePartition, mergeCommit, predecessorCommits,
				true);
	}
}
