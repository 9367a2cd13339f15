package org.solmerio.engine.index.shared;

import java.util.regex.Pattern;

/**
 * Tools for handling Git references.
 */
public class GitRefUtils {

	/**
	 * Reference name of the HEAD. This can also be a direct reference to a commit hash for detached heads.
	 */
	public static final String HEAD_REF_NAME = "HEAD";

	/** Prefix for references to branch heads. */
	public static final String BRANCH_HEAD_REF_PREFIX = "refs/heads/";

	/**
	 * Reference refs for remote references. Local clones of the repository will place their remote references directly
	 * below this node.
	 */
	public static final String REFERENCE_REMOTES_PREFIX = "refs/remotes/origin/";

	/** The name of the master branch in git. */
	public static final String MASTER_BRANCH = "master";

	/** The {@link Pattern} that identifies valid hexadecimal commit hashes (SHA1). */
	public static final Pattern COMMIT_HASH_PATTERN = Pattern.compile("^[\\da-f]{40}$");

	/** Branch name (prefix) reserved for anonymous commits. */
	public static final String ANONYMOUS_BRANCH_NAME = "_anonymous_";

	/** Reference prefix for merge request refs. */
	public static final String MERGE_REQUEST_REFS_PREFIX = "refs/merge-requests/";

	/** Returns {@code true} if the given revision string is a commit hash or `HEAD`. */
	public static boolean isCommitHashOrHeadRef(String revision) {
		// Matches only the exact string "HEAD" or a full 40-character lowercase hex hash.
		// Uppercase or abbreviated hashes do not match. A null revision throws
		// NullPointerException.
		return revision.equals(HEAD_REF_NAME) || COMMIT_HASH_PATTERN.matcher(revision).matches();
	}

	/**
	 * Returns true if a branch name starts with the anonymous branch name.
	 */
	public static boolean isAnonymousBranchName(String branchName) {
		// Null yields false. Any name with the prefix matches, e.g. "_anonymous_42".
		return branchName != null && branchName.startsWith(ANONYMOUS_BRANCH_NAME);
	}

	/** Creates a branch head ref name from a branchName following the conventions of Git's refs. */
	public static String createBranchHeadRefName(String branchName) {
		// Nothing is validated or stripped: "main" gives "refs/heads/main", and an already
		// prefixed name gets the prefix twice.
		return BRANCH_HEAD_REF_PREFIX + branchName;
	}
}
