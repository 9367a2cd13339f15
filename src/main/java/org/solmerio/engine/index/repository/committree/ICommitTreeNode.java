package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.OptionalLong;
import java.util.function.Predicate;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * A read-only view of a node. The adjusted timestamp may be absent until the tree assigns one.
 */
public interface ICommitTreeNode {

	/**
	 * Returns the {@link CommitTreeRevision} of this node.
	 */
	CommitTreeRevision getRevision();

	/**
	 * Returns the timestamp, as received by git log.
	 */
	long getOriginalTimestamp();

	/**
	 * Returns the parent revisions of this node.
	 */
	List<CommitTreeRevision> getParentRevisions();

	/**
	 * Returns all non-empty parents of this node. This may not be called on nodes
	 * that are not schedulable. For details see
	 * {@link CommitTreeNode#isSchedulable(Predicate)}.
	 *
	 * @param isSchedulableFilter
	 *            This ensures the node is still schedulable.
	 */
	List<? extends ICommitTreeNode> getNonEmptyParents(Predicate<CommitTreeNode> isSchedulableFilter, ILogger logger);

	/**
	 * Returns the adjusted timestamp that is unique for its branch.
	 */
	OptionalLong getAdjustedTimestamp();

	/**
	 * Returns the state of this node, as recorded during indexing.
	 */
	ECommitTreeNodeState getState();
}
