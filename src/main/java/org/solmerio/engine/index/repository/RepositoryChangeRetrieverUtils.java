package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Static utility methods shared by the repository change retrievers.
 */
public class RepositoryChangeRetrieverUtils {

	/**
	 * Calculate the adjusted timestamps for the commit tree.
	 * 
	 * @throws StorageException
	 */
	public static void adjustTimestamps(List<CommitTreeNode> allNodes,
			TimestampAdjustmentIndex timestampAdjustmentIndex)
					throws StorageException {
		// Nodes already adjusted by an earlier iteration return at once, so each node's adjustment
		// is computed at most once per call, whatever the order of allNodes.
		for (CommitTreeNode node : allNodes) {
			ensureTimestampAdjusted(node, timestampAdjustmentIndex);
		}
	}

	/**
	 * Ensure the {@link CommitTreeNode#getAdjustedTimestamp()} is calculated. This works
	 * by following the parent link until the adjusted timestamp is encountered that needs
	 * no recursion. To avoid stack overflows, this is implemented non-recursively.
	 * 
	 * <p>
	 * Suppose we have A-B-C-D with C and B changing namesets (B' and C', with the
	 * adjusted timestamp in the index for B' larger than the timestamps of B and B'). We
	 * know calculate timestamps like this (written T(B) for B's timestamp): D <- T(D): In
	 * the map A <- T(A) B <- MAX(T(B)=T(A)+1, T(B'IN index)=T(A'IN index)+1) B' <- series
	 * of T(B')+<extra_increment> C <- T(C)
	 */
	private static void ensureTimestampAdjusted(CommitTreeNode node,
			TimestampAdjustmentIndex timestampAdjustmentIndex)
					throws StorageException {
		// Nodes that already carry an adjusted timestamp need no work, which also stops the walk
		// at parents adjusted earlier.
		if (node.getAdjustedTimestamp().isPresent()) {
			return;
		}

		// An explicit stack stands in for recursion, so long linear histories cannot overflow the
		// call stack.
		Stack<CommitTreeNode> nodesToAdjust = new Stack<>();
		nodesToAdjust.push(node);

		// Identity semantics track which node objects are on the current path; meeting a node a
		// second time on that path means the parent links form a cycle.
		Set<CommitTreeNode> nodesInStack = new IdentityHashSet<>();
		nodesInStack.add(node);

		while (!nodesToAdjust.isEmpty()) {
			CommitTreeNode current = nodesToAdjust.peek();

			// One unadjusted parent is handled at a time; this node is peeked again after that
			// parent is popped, until all its parents are adjusted.
			Optional<CommitTreeNode> unadjustedParent = current.getParents().stream()
					.filter(parent -> !parent.getAdjustedTimestamp().isPresent())
					.findAny();

			if (unadjustedParent.isPresent()) {
				nodesToAdjust.push(unadjustedParent.get());
				// The parent is pushed before the check so the thrown message shows the full path,
				// including the repeated node.
				if (!nodesInStack.add(unadjustedParent.get())) {
					// parent is already on the stack, so the tree contains a loop
					throwLoopDetected(nodesToAdjust, current);
				}
			} else {
				// this could also happen for nodes which have other nodes as children
				// which are unadjusted
				nodesInStack.remove(current);
				// A node is popped and adjusted only once all its parents have adjusted
				// timestamps, so parents are always adjusted before children.
				nodesToAdjust.pop();
				calculateAdjustedTimestamp(current, timestampAdjustmentIndex);
			}
		}
	}

	/**
	 * Declared with a return type of void but always throws; the message lists the stack path and
	 * the parents of the node that closed the loop.
	 */
	private static void throwLoopDetected(Stack<CommitTreeNode> nodesToAdjust,
			CommitTreeNode current) throws AssertionError {
		throw new AssertionError(
				"Loop detected in commit tree along the following path: "
						+ CollectionUtils.map(nodesToAdjust,
								CommitTreeNode::getRevision)
						+ " with parents for " + current.getRevision() + ": "
						+ current.getParentRevisions());
	}

	private static void calculateAdjustedTimestamp(CommitTreeNode node,
			TimestampAdjustmentIndex timestampAdjustmentIndex)
					throws StorageException {
		// A node may already have been adjusted through another path, for example a merge
		// reachable from two children.
		if (node.getAdjustedTimestamp().isPresent()) {
			return;
		}
		// The index receives the original timestamp; this call is the only place in this class
		// where an adjusted timestamp is produced.
		timestampAdjustmentIndex.adjustTimestamp(node.getOriginalTimestamp(), node);
	}

	/**
	 * Builds the result commit for the given commit tree node, including its parent
	 * commits and the scheduling hints, and persists the commit tree. The tree is
	 * expanded first if the node is the last one on its branch or the tree has nothing
	 * left to schedule.
	 * 
	 * @param <X>
	 *            type of exception that may be raised by the expansion function.
	 */
	public static <X extends Exception> RichCommitDescriptor extractResultCommitAndPersist(
			CommitTreeNode commitTreeNode,
			IChangeRetrieverCommitTree commitTree,
			TimestampAdjustmentIndex timestampAdjustmentIndex,
			CollectionUtils.FunctionWithException<ICommitTree, Boolean, X> expandCommitTree,
			Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitAdjuster,
			ILogger logger) throws StorageException, X {

		// (1) if this is the last known commit on its branch, we need to expand the
		// tree. Similarly, if the tree is exhausted without anything to schedule
		// again
		if (!commitTree.wasRecentlyExpanded() && (isLastNodeOnBranch(commitTreeNode,
				commitTree) || isTreeExhausted(commitTree, isSchedulableFilter))) {
			// scan for new nodes and adjust timestamps
			logger.debug(
					"Performing commit tree expansion during extractResultCommitAndPersist");
			// Expansion can add new raw nodes, so timestamps are recomputed before any descriptors
			// are read. wasRecentlyExpanded stops repeated expansions.
			expandCommitTree(commitTree, expandCommitTree);
			adjustTimestamps(commitTree.getAllRawNodes(), timestampAdjustmentIndex);
		}

		// Both lists are filled as output parameters by the next call.
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		// (2) determine scheduling hints
		commitTree.extractAndUpdateSchedulableCommits(isSchedulableFilter,
				schedulingCommitAdjuster, schedulingHints, schedulingPreAnnouncements,
				logger);

		// (3) Extract parent commits
		List<CommitDescriptor> parentCommits = CollectionUtils.map(
				commitTreeNode.getNonEmptyParents(isSchedulableFilter, logger),
				CommitTreeNode::getAdjustedCommitDescriptor);

		// handle injected parent
		if (commitTreeNode.getInjectedParent() != null) {
			// The injected parent is appended after the real parents, so it is always last in the
			// list.
			parentCommits.add(commitTreeNode.getInjectedParent());
		}

		// (3) save any changes to the commit tree...
		commitTree.persist();

		// (4) tadaaa, result commit
		RichCommitDescriptor resultCommit = new RichCommitDescriptor(
				commitTreeNode.getAdjustedCommitDescriptor(), parentCommits,
				schedulingHints, schedulingPreAnnouncements);
		// Throws if any parent equals the result commit itself.
		validateCommit(resultCommit);
		logger.debug("Resulting commit is " + resultCommit + " with hints "
				+ resultCommit.getSchedulingHints());
		return resultCommit;
	}

	/**
	 * Expands the given commit tree and updates the commit tree's lastExpanded field
	 * with the given timestamp
	 */
	private static <X extends Exception> void expandCommitTree(
			IChangeRetrieverCommitTree commitTree,
			CollectionUtils.FunctionWithException<ICommitTree, Boolean, X> expandFunction)
					throws X {
		// The time is taken before expansion, so commits added while the expansion runs fall after
		// the recorded lastExpanded time.
		long expansionTimestamp = System.currentTimeMillis();
		if (expandFunction.apply(commitTree)) {
			commitTree.setLastExpanded(expansionTimestamp);
		} else {
			// A failed or empty expansion clears the timestamp, so the next call does not treat
			// the tree as recently expanded and tries again.
			commitTree.resetLastExpandedTimestamp();
		}
	}

	private static boolean isTreeExhausted(IChangeRetrieverCommitTree commitTree,
			Predicate<CommitTreeNode> isSchedulableFilter) {
		// The tree counts as exhausted only when nothing can be scheduled and nothing is still in
		// progress.
		return (!commitTree.hasSchedulableNodes(isSchedulableFilter))
				&& (!commitTree.hasScheduledNodes());
	}

	/**
	 * Returns true if the given commit tree node corresponds to the last revision of its
	 * branch which is known to our analysis
	 */
	private static boolean isLastNodeOnBranch(CommitTreeNode commitTreeNode,
			IChangeRetrieverCommitTree commitTree) {
		CommitTreeRevision revision = commitTreeNode.getRevision();
		String latestRevision = commitTree.getLatestContainedRevisionByBranch()
				.get(revision.getBranchName());
		// Branches with no recorded latest revision are never treated as ending at this node.
		if (latestRevision == null) {
			return false;
		}
		return latestRevision.equals(revision.getRevision());
	}

	/**
	 * Run some shallow sanity checks on the commit we are about to deliver.
	 */
	private static void validateCommit(RichCommitDescriptor commit) {
		// Only direct self-parenting is checked; longer cycles are not detected here.
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CCSMAssert.isFalse(parent.equals(commit), "Commit may not be its own parent!");
		}
	}

	/**
	 * <p>
	 * Resets a commit tree so that it is suitable for evaluating the given input commit.
	 * </p>
	 * 
	 * <p>
	 * If the given commit is a scheduled commit, that commit is reset, so that it is
	 * scheduled again.
	 * </p>
	 */
	public static void resetCommitTree(CommitDescriptor originalInputCommit,
			CommitTreeIndex commitTreeIndex, ILogger logger)
					throws StorageException, RepositoryNeedsRollbackException {
		// Returns early without loading or persisting the tree.
		if (originalInputCommit == null) {
			// no commit was scheduled, so there is nothing to reset
			return;
		}

		CommitTree commitTree = commitTreeIndex.loadTree();
		if (commitTree.hasScheduledAdjustedCommit(originalInputCommit)) {
			CommitTreeNode scheduledNode = commitTree
					.findScheduledNodeByAdjustedCommitDescriptor(originalInputCommit,
							logger);
			// The lookup can still yield null even after hasScheduledAdjustedCommit succeeds; the
			// tree is persisted either way.
			if (scheduledNode != null) {
				scheduledNode.setState(ECommitTreeNodeState.UNPROCESSED);
			}
		}

		commitTree.persist();
	}

	/**
	 * Extract the next commit tree node to analyze. If an input commit is given, this is
	 * tried to be extracted first. Otherwise, this extracts the next schedulable node of
	 * the commit tree.
	 * 
	 * @param commitTree
	 *            the commit tree this processor is working on.
	 * @param inputCommit
	 *            the optional commit scheduled for analysis (might be <code>null</code>).
	 * @return a schedulable commit tree node, or <code>null</code> if none exists at the
	 *         moment.
	 */
	public static <X extends Exception> CommitTreeNode extractNextCommitTreeNode(
			IChangeRetrieverCommitTree commitTree, CommitDescriptor inputCommit,
			CollectionUtils.FunctionWithException<ICommitTree, Boolean, X> expandCommitTree,
			TimestampAdjustmentIndex timestampAdjustmentIndex,
			Predicate<CommitTreeNode> isSchedulableFilter, ILogger logger)
					throws X, StorageException, RepositoryNeedsRollbackException {
		// Are we in direct scheduling mode or not?
		CommitTreeNode commitTreeNode = null;
		// Direct scheduling: the requested commit takes priority over the normal schedulable
		// order.
		if (inputCommit != null) {
			commitTreeNode = commitTree
					.findScheduledNodeByAdjustedCommitDescriptor(inputCommit, logger);

			// The directly scheduled node might not be schedulable at the moment. In
			// that case we log an error and set the node back for later processing.
			if (!isSchedulableFilter.test(commitTreeNode)) {
				logger.error("Had direct scheduling of commit " + inputCommit
						+ " which should not be schedulable at the moment. Setting back "
						+ "this node for later processing.");

				// set back state,
				commitTreeNode.setState(ECommitTreeNodeState.UNPROCESSED);
				// Clearing the node falls through to the regular search below, so a rejected
				// direct request can still return some other node.
				commitTreeNode = null;
			}
		}

		// only look for an schedulable node when there was no commit provided for
		// analysis and the given provided node is not ready for schedule.
		if (commitTreeNode == null) {
			logger.debug("No scheduled node found, searching for schedulable node");
			commitTreeNode = commitTree.getNextSchedulableNode(isSchedulableFilter);

			// if no next revision is found, scan the repository to make sure
			// we know all possible commits for the commit to pick
			if (commitTreeNode == null && !commitTree.wasRecentlyExpanded()) {
				logger.debug("No schedulable node found, expanding commit tree");
				expandCommitTree(commitTree, expandCommitTree);
				adjustTimestamps(commitTree.getAllRawNodes(), timestampAdjustmentIndex);

				commitTreeNode = commitTree.getNextSchedulableNode(isSchedulableFilter);
			}
		}

		logger.debug("Selected commit tree node: " + commitTreeNode);
		return commitTreeNode;
	}

}
