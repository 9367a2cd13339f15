package org.solmerio.engine.index.repository.committree;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Nodes are keyed by CommitTreeRevision. Lookups by branch and adjusted timestamp rely on adjusted
 * timestamps being unique per branch.
 */
public interface ICommitTree {

	/**
	 * Lookup is by the exact pair of revision and branch.
	 */
	boolean nodeExists(CommitTreeRevision currentRevision);

	List<? extends ICommitTreeNode> getAllNodes();

	/**
	 * Adds a node to the tree that is connected to its parents and branches.
	 */
	void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> isolatedHandler, CommitDescriptor injectedParent);

	/**
	 * Same as the five-argument form, with no injected parent.
	 */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> isolatedHandler) {
		// A null injected parent means the node has no parent outside the tree.
		addNode(revision, timestamp, parentRevisions, isolatedHandler, null);
	}

	/**
	 * Adds a node without checking any invariants.
	 * <p>
	 * May only be called, if it is ensured that all parents have been added
	 * before and also in presorted order.
	 */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {
		// our default is to supply an assertion handler assuming we know our
		// parents are already in the tree.
		addNode(revision, timestamp, parentRevisions, CCSMAssert::fail, null);
	}

	/**
	 * Returns the latest revision by branch, respecting the adjusted timestamp.
	 * <p>
	 * As we cannot ensure an ordering of how revisions are added, we might skip
	 * revisions which would be crossed during the iteration over all nodes.
	 */
	Map<String, String> getLatestContainedRevisionByBranch();

	/**
	 * Resolves the latest revisions for a given branch name, respecting the
	 * adjusted timestamp. Since it's built on top of the
	 * {@link #getNodeByBranchAndAdjustedTimestamp(String, long)}, it will also
	 * find revisions NOT yet processed, so it might "skip" older commits.
	 */
	Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp);

	/**
	 * Finds {@link ICommitTreeNode} in constant time for a given
	 * {@link CommitTreeRevision}.
	 *
	 * @return Might be null if the node is unknown.
	 */
	ICommitTreeNode getNodeByRevision(CommitTreeRevision revision);

	/**
	 * Finds {@link ICommitTreeNode} by branch name and adjusted timestamp.
	 *
	 * @return Never returns null, instead each request will return a dummy with
	 *         a revision of null, which is always a pointer to the very first
	 *         parent on the branch. Also if {@link ICommitTreeNode} for the
	 *         given branch do already exist.
	 */
	ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp);

	/**
	 * Returned as an unmodifiable set. Changes go through setLiveBranchNames.
	 */
	UnmodifiableSet<String> getLiveBranchNames();

	void setLiveBranchNames(Collection<String> liveBranchNames);
}
