package com.melnevo.index.repository.git.labeling;

/** Labels nodes in a git history with branch names. */
public interface IBranchLabeler {

	/** Label the commit nodes with branch names. */
	void setBranchLabelsForCommits();

	/**
	 * Looks up the branch name from a merge message.
	 * <p>
	 * Some platforms, such as GitLab, specify branch names with a remote prefix, such as origin/. This method allows
	 * looking up the actual branch name from a name mentioned in the merge message.
	 * <p>
	 * This method can and should be overwritten in all implementations to exploit knowledge of branch names.
	 */
	default String lookupBranchName(String branchName) {
		// Returns the name unchanged, so implementations that do not override this get no prefix
		// stripping.
		return branchName;
	}

}
