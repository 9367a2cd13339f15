package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Map;
import java.util.function.BiConsumer;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Simplistic implementation that labels the nodes reachable from a branch tip along the parent chain with the branch
 * label.
 */
public class OldBranchLabeler implements IBranchLabeler {

	/**
	 * Initial map of existing branch labels. Might contain mostly false labels that have to be corrected by the
	 * algorithm.
	 */
	private Map<String, String> branchNamesByCommitNameFromGitInfoIndex;

	/** Maps commit hash to the corresponding {@link CommitGraphNode}. */
	private Map<String, CommitGraphNode> nodesByName;

	/** List of branches and their head commit hash. */
	private PairList<String, String> branchesWithHeadCommit;

	/** Name of the default branch, such as master or develop. */
	private String defaultBranchName;

	public OldBranchLabeler(Map<String, String> branchNamesByCommitNameFromGitInfoIndex,
			Map<String, CommitGraphNode> nodesByName, PairList<String, String> branchesWithHeadCommit,
			String defaultBranchName) {
		this.branchNamesByCommitNameFromGitInfoIndex = branchNamesByCommitNameFromGitInfoIndex;
		this.nodesByName = nodesByName;
		this.branchesWithHeadCommit = branchesWithHeadCommit;
		this.defaultBranchName = defaultBranchName;
	}

	@Override
	public void setBranchLabelsForCommits() {
		for (CommitGraphNode node : this.nodesByName.values()) {
			// Index labels only fill nodes without a label; labels already present on nodes win.
			if (node.getBranchName() == null && this.branchNamesByCommitNameFromGitInfoIndex.containsKey(node.getName())) {
				node.setBranchName(this.branchNamesByCommitNameFromGitInfoIndex.get(node.getName()));
			}
		}

		// We iterate over the branches twice, since we first want to put in the branch labels of
		// all branch tips and afterwards propagate those labels to the parents without overwriting
		// any existing labels.
		processBranchesWithHeadCommit(branchesWithHeadCommit, nodesByName, (name, node) -> {
			node.setBranchName(name);
			// The shared index map is updated as labels are set, so it reflects the new labels
			// after the run.
			this.branchNamesByCommitNameFromGitInfoIndex.put(node.getName(), name);
		});
		processBranchesWithHeadCommit(branchesWithHeadCommit, nodesByName, (name, node) -> {
			node = getParentNodeWithBranch(node, name);
			// Walking stops at the first node already labeled, except for the default branch,
			// which overwrites every label along its chain.
			while (shouldSetBranchName(node, name)) {
				node.setBranchName(name);
				this.branchNamesByCommitNameFromGitInfoIndex.put(node.getName(), name);
				node = getParentNodeWithBranch(node, name);
			}
		});
	}

	/**
	 * We assume the latest parent that is part of the same branch as originating the branch, so we try to mark the
	 * oldest possible nodes. Otherwise, we would mark all nodes of a long-running branch, creating many false positive
	 * labels.
	 */
	private static CommitGraphNode getParentNodeWithBranch(CommitGraphNode node, String branchName) {
		// A parent already carrying this branch is preferred; otherwise the walk follows the first
		// parent, and stops when there is none.
		for (CommitGraphNode parent : node.getParents()) {
			if (branchName.equals(parent.getBranchName())) {
				return parent;
			}
		}
		return node.getFirstParent();
	}

	/**
	 * Returns whether the node exists and either has no branch name yet or the given branch is the default branch.
	 */
	private boolean shouldSetBranchName(CommitGraphNode node, String branchName) {
		return node != null && (node.getBranchName() == null || branchName.equals(this.defaultBranchName));
	}

	private static void processBranchesWithHeadCommit(PairList<String, String> branchesWithEndCommit,
			Map<String, CommitGraphNode> nodesByName, BiConsumer<String, CommitGraphNode> consumer) {
		for (int i = 0; i < branchesWithEndCommit.size(); i++) {
			String branchName = branchesWithEndCommit.getFirst(i);
			CommitGraphNode node = nodesByName.get(branchesWithEndCommit.getSecond(i));
			// Every head commit must be a known node; a missing one fails the assertion instead of
			// being skipped.
			CCSMAssert.isNotNull(node, "Expected commit " + branchesWithEndCommit.getSecond(i) + " on branch " + branchName + " to exist.");
			consumer.accept(branchName, node);
		}
	}
}
