package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Utility methods for pre-commit branches, commits and jobs.
 */
public class PreCommitUtils {

	/** Prefix of all pre-commit branch names. */
	private static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	/** The alias that is used for a pre-commit branch. */
	public static final String PRECOMMIT_BRANCH_ALIAS = "My precommit branch";

	/** Repository identifier used for pre-commit changes. */
	public static final String PRECOMMIT_REPOSITORY_IDENTIFIER = PRECOMMIT_BRANCH_PREFIX;

	/** Returns whether the given branch is a precommit branch. */
	public static boolean isPrecommitBranch(String branch) {
		// Matching is purely by name prefix, so any branch starting with the prefix counts as
		// pre-commit, including one built by createPrecommitBranchName.
		return branch.startsWith(PRECOMMIT_BRANCH_PREFIX);
	}

	/** Returns whether the given commit is on a precommit branch. */
	public static boolean isPrecommitCommit(CommitDescriptor commit) {
		return isPrecommitBranch(commit.getBranchName());
	}

	/** Returns whether the given job is scheduled on a precommit branch. */
	public static boolean isPrecommitJob(JobDescriptor job) {
		return isPrecommitCommit(job.getSchedulingCommit());
	}

	/** Returns a pre-commit branch identifier for the given user. */
	public static String createPrecommitBranchName(String username) {
		// The user name is appended unchanged, so the branch for user "alice" is
		// "__precommit__alice".
		return PRECOMMIT_BRANCH_PREFIX + username;
	}

	/** Returns whether or not a trigger is a pre commit trigger */
	public static boolean isPrecommitChangeRetriever(String triggerName) {
		// Compares the exact trigger name; any other spelling or case is not treated as
		// pre-commit.
		return "PreCommitUploadChangeRetriever".equals(triggerName);
	}
}
