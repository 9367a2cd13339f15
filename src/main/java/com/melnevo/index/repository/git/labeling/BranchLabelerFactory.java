/*
 * Chooses the branch-labeling algorithm each time it is called, from a JVM system property. The
 * value "legacy" yields OldBranchLabeler, and any other value, or no value, yields
 * PathBuildingBranchLabeler. Both receive the same maps, head list and default branch, but only
 * the path-building labeler also gets the inclusion predicate.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.PairList;

/** Creates the preferred {@link IBranchLabeler} instance. */
public class BranchLabelerFactory {

	private static final String PROPERTY_NAME = "com.melnevo.git-branch-labeling.algorithm";

	/** Initializes the branch labeler with the algorithm selected by Java property. */
	public static IBranchLabeler createBranchLabeler(Map<String, String> branchNamesByCommitName,
			Map<String, CommitGraphNode> nodesByName, PairList<String, String> branchesWithHeadCommit,
			String defaultBranchName, Predicate<String> isBranchIncluded) {
		String algorithm = System.getProperty(PROPERTY_NAME);
		if ("legacy".equals(algorithm)) {
			return new OldBranchLabeler(branchNamesByCommitName, nodesByName, branchesWithHeadCommit, defaultBranchName);
		}
		return new PathBuildingBranchLabeler(branchNamesByCommitName, nodesByName, branchesWithHeadCommit,
				defaultBranchName, isBranchIncluded);
	}
}
