package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndTest;

/**
 * The tests whose testwise coverage changed, and the tests that were deleted, in one commit (see
 * {@link TestwiseCoverageChangeIndex}).
 */
public class TestChangeEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The tests whose coverage was uploaded or changed in the commit. */
	private final Set<PartitionAndTest> changedTests = new TreeSet<>();

	/** The tests that were deleted in the commit. */
	private final Set<PartitionAndTest> deletedTests = new TreeSet<>();

	/** Creates an empty entry for the given commit. */
	public TestChangeEntry(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Records the given tests as changed. A changed test is no longer recorded as deleted. */
	public void addChangedTests(Collection<PartitionAndTest> tests) {
		changedTests.addAll(tests);
		deletedTests.removeAll(tests);
	}

	/** Records the given tests as deleted. A deleted test is no longer recorded as changed. */
	public void addDeletedTests(Collection<PartitionAndTest> tests) {
		deletedTests.addAll(tests);
		changedTests.removeAll(tests);
	}

	/** Returns the tests whose coverage was uploaded or changed in the commit. */
	public Set<PartitionAndTest> getChangedTests() {
		return Collections.unmodifiableSet(changedTests);
	}

	/** Returns the tests that were deleted in the commit. */
	public Set<PartitionAndTest> getDeletedTests() {
		return Collections.unmodifiableSet(deletedTests);
	}
}
