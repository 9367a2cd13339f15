package com.melnevo.ide.commons.precommit;

import java.util.Locale;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.client.ServerDetails;

/**
 * Utils for handling pre-commit branches within Melnevo and the CCSM.
 */
public class PreCommitUtils {

	private static final String PRE_COMMIT_BRANCH_PREFIX = "__precommit__";

	/**
	 * Checks whether or not the given branch name follows the convention for pre-commit branches.
	 *
	 * @param branchName the branch name from pre-commit
	 * @return true if convention is followed, false otherwise
	 */
	public static boolean isPreCommitBranch(String branchName) {
		// A null branch counts as not pre-commit instead of throwing. The check is only a prefix
		// match and is case-sensitive.
		if (branchName == null) {
			return false;
		}

		return branchName.startsWith(PRE_COMMIT_BRANCH_PREFIX);
	}

	/**
	 * Checks whether or not the given commitDescriptor describes a pre-commit branch.
	 */
	public static boolean isPreCommitBranch(CommitDescriptor commitDescriptor) {
		return isPreCommitBranch(commitDescriptor.getBranchName());
	}

	/**
	 * Returns the expected pre-commit branch name for {@code userName}.
	 */
	public static String getPreCommitBranch(String userName) {
		// Lowercasing with Locale.ROOT keeps the branch name the same for any casing of the user
		// name and on any JVM locale, e.g. "Alice" gives "__precommit__alice". A null userName
		// throws here.
		return PRE_COMMIT_BRANCH_PREFIX + userName.toLowerCase(Locale.ROOT);

	}

	/**
	 * Returns the expected branch name of {@code serverDetails}.
	 */
	public static String getPreCommitBranch(ServerDetails serverDetails) {
		return getPreCommitBranch(serverDetails.getUsername());

	}
}
