package com.melnevo.commons.commit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/**
 * Static factories for commit descriptors on fixed test branch names, so tests compare commits by
 * branch and timestamp only.
 */
public class CommitDescriptorTestUtils {

	/** Test master branch name. */
	public static final String MASTER_BRANCH_NAME = "master";

	/** Test other branch name. */
	public static final String OTHER_BRANCH_NAME = "branch";

	/** Test trunk branch name. */
	private static final String TRUNK_BRANCH_NAME = "trunk";

	/** Commit to master at given timestamp. */
	public static CommitDescriptor masterCommit(long timestamp) {
		return new CommitDescriptor(MASTER_BRANCH_NAME, timestamp);
	}

	/** Commit to other branch at given timestamp. */
	public static CommitDescriptor branchCommit(long timestamp) {
		return new CommitDescriptor(OTHER_BRANCH_NAME, timestamp);
	}

	/** Commit to trunk at given timestamp. */
	public static CommitDescriptor trunkCommit(long timestamp) {
		return new CommitDescriptor(TRUNK_BRANCH_NAME, timestamp);
	}

	/** Merge commit for given merge commit and parents. */
	public static ParentedCommitDescriptor mergeCommit(CommitDescriptor mergeCommit, CommitDescriptor firstParent,
			CommitDescriptor mergedParent, CommitDescriptor... additionalMergedParents) {
		// Parent order is kept: the first parent comes first, then the merged parent, then any
		// additional parents in argument order. With no varargs the list holds exactly two
		// parents.
		List<CommitDescriptor> parentCommits = new ArrayList<>();
		parentCommits.add(firstParent);
		parentCommits.add(mergedParent);
		parentCommits.addAll(Arrays.asList(additionalMergedParents));
		return new ParentedCommitDescriptor(mergeCommit, parentCommits);
	}
}
