package com.melnevo.index.testimpact;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores for each commit which tests changed their testwise coverage and which tests were deleted. */
@Index(name = TestwiseCoverageChangeIndex.INDEX_NAME)
public class TestwiseCoverageChangeIndex extends SerializationBasedValueIndexBase<TestChangeEntry>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "testwise-coverage-changes";

	/** Constructor. */
	public TestwiseCoverageChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the entry of the given commit, or a new empty one if there is none. */
	public TestChangeEntry getExistingOrEmptyEntry(CommitDescriptor commit) throws StorageException {
		TestChangeEntry entry = getValue(makeKey(commit));
		if (entry == null) {
			return new TestChangeEntry(commit);
		}
		return entry;
	}

	/** Stores the given entry (for its commit). */
	public void setEntry(TestChangeEntry entry) throws StorageException {
		setValue(makeKey(entry.getCommit()), entry);
	}

	/** Returns the key of the entry of the given commit. */
	private static String makeKey(CommitDescriptor commit) {
		return commit.getBranchName() + ":" + commit.getTimestamp();
	}
}
