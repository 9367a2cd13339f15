package com.melnevo.index.external.update;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for functionality to skip commits at the start of external upload.
 */
public abstract class CommitTreeNodeSkipStrategyBase {

	/** The commit tree. */
	private final CommitTree commitTree;

	/** The branch. */
	protected final String branchName;

	/** The timestamp of the first commit containing index entries. */
	protected final long timestampOfFirstCodeCommit;

	/** Constructor. */
	protected CommitTreeNodeSkipStrategyBase(CommitTree commitTree, String branchName,
			long timestampOfFirstCodeCommit) {
		this.commitTree = commitTree;
		this.branchName = branchName;
		this.timestampOfFirstCodeCommit = timestampOfFirstCodeCommit;
	}

	/** Computes the earliest valid commit from which the update should start processing. */
	public Optional<CommitTreeNode> skipCommits() throws StorageException {
		// The filtered candidates are handed to the subclass, which alone decides which commit, if
		// any, the upload starts from; an empty Optional is a possible answer.
		return skipCommitsBeforeFirstCodeCommit(getCommitsBeforeFirstCodeCommit());
	}

	/**
	 * Skips the given commits that lie before the first code commit.
	 */
	protected abstract Optional<CommitTreeNode> skipCommitsBeforeFirstCodeCommit(
			List<CommitTreeNode> codeCommitsBeforeCodeTimestamp) throws StorageException;

	/**
	 * Returns commits on the branch that are earlier than the first code commit.
	 */
	private List<CommitTreeNode> getCommitsBeforeFirstCodeCommit() throws StorageException {
		// Scans every node in the tree, not just one branch's history, so the cost grows with the
		// whole tree; the branch check in the predicate narrows it down.
		return CollectionUtils.filter(commitTree.getAllNodes(),
				commitTreeNode -> isOnBranchBeforeTimestamp(commitTreeNode, branchName,
						timestampOfFirstCodeCommit));
	}

	/**
	 * Determines if the commit is on the provided branch and whether its (adjusted) timestamp is
	 * smaller than the provided timestamp.
	 */
	private static boolean isOnBranchBeforeTimestamp(CommitTreeNode node, String branchName, Long timestamp) {
		// Nodes without an adjusted timestamp are excluded rather than treated as early. The
		// comparison is strict, so a commit stamped exactly at the first code commit is kept out
		// of the skip list.
		return node.getRevision().getBranchName().equals(branchName) && node.getAdjustedTimestamp().isPresent()
				&& node.getAdjustedTimestamp().getAsLong() < timestamp;
	}
}
