package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Subclass of the {@link ICommitTree} with extended repository scheduling
 * support, specifically needed by CommitCC's {@link ICCSMChangeRetriever}.
 */
public interface IChangeRetrieverCommitTree extends ICommitTree {

	/**
	 * Threshold for duration to consider the commit tree as recently expanded
	 * when resuming the repository indexing based on the <code>lastExpanded</code> timestamp of the commit tree.
	 */
	int EXPAND_COMMIT_TREE_TIME_DISTANCE_MS = 60000;

	/**
	 * Returns the name of the branch to be used as the default branch for this repository.
	 */
	String getDefaultBranchName();

	/**
	 * Sets the name of the branch to use as the default branch for this repository.
	 *
	 * @param branchName The name of the branch to set as the default.
	 */
	void setDefaultBranchName(String branchName);

	/**
	 * Unlike getAllNodes in ICommitTree, this exposes the concrete CommitTreeNode type. Callers
	 * can then use scheduling operations such as isSchedulable, setState and setAdjustedTimestamp
	 * directly.
	 */
	public List<CommitTreeNode> getAllRawNodes();

	/**
	 * Persists the commit tree to primary indexing storage in order to ensure
	 * that it can be resumed only from this existing state if the indexing has
	 * been interrupted. Also called on every incremental run to store the last
	 * expansion timestamp of the commit tree.
	 */
	void persist() throws StorageException;

	/**
	 * Extracts and returns the <b>scheduled</b> node that matches the given
	 * {@link CommitDescriptor}.
	 *
	 * @see ICCSMRepositoryIndex#getScheduledNode(CommitDescriptor, ILogger)
	 */
	CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commitDescriptor, ILogger logger) throws RepositoryNeedsRollbackException;

	/**
	 * Retrieves and possibly marks the next <b>schedulable</b> commit node in
	 * the commit tree.
	 *
	 * @see ICCSMRepositoryIndex#getNextSchedulableNode(Predicate, boolean)
	 */
	CommitTreeNode getNextSchedulableNode(Predicate<CommitTreeNode> filter);

	/** Return true iff there are currently any scheduled nodes in the tree. */
	boolean hasScheduledNodes();

	/**
	 * Return true iff there are currently any schedulable in the tree.
	 *
	 * @see ICCSMRepositoryIndex#getNextSchedulableNode(Predicate, boolean)
	 */
	boolean hasSchedulableNodes(Predicate<CommitTreeNode> filter);

	/**
	 * Prepares and applies the schedulable commits to the {@link RepoIndex},
	 * extracting schedulable revisions, updating schedulable by rename updates,
	 * and checking for any commits that are not reachable by renamed branches.
	 * In that case, the previous {@link CommitDescriptor} is put to
	 * <code>abandoned</code>.
	 */
	void extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> filter,
			Function<CommitDescriptor, CommitDescriptor> updater, List<CommitDescriptor> extracted,
			List<CommitDescriptor> updated, ILogger logger);

	/**
	 * Sets the current timestamp when resuming the repository indexing or the
	 * <code>lastExpanded</code> timestamp of the commit tree after a
	 * successful commit tree expansion. Will be used in subsequent incremental
	 * runs to determine if commit tree expansion is necessary.
	 */
	void setLastExpanded(long timestamp);

	/**
	 * Resets the last expansion timestamp of the commit tree to indicate tell
	 * that the next incremental run, there was a change in the CCSM
	 * configuration. Will cause a commit tree expansion on next incremental run.
	 */
	void resetLastExpandedTimestamp();

	/**
	 * Checks if the commit tree was expanded recently which will determine
	 * whether an expansion should be carried out during indexing again or if
	 * this is ignored and just the indexing is resumed.
	 */
	boolean wasRecentlyExpanded();

}
