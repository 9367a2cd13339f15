package org.solmerio.engine.index.repository.committree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Represents a commit node in the {@link CommitTree}.
 *
 */
public class CommitTreeNode implements ICommitTreeNode {

	/** Timestamp must not be negative, so we use -1 to denote that the timestamp has not been set yet. */
	static final long NOT_SET = -1;

	/**
	 * Commit revision of this node.
	 */
	private final CommitTreeRevision revision;

	/**
	 * Original commit timestamp. This did not take into account gits clock skew
	 * or (planned) adjustments.
	 */
	private final long originalTimestamp;

	/**
	 * If the {@link CommitTree} encountered duplicate commit timestamps
	 * (considering the same branch), it will set this timestamp, such that
	 * adjusted timestamps will be increasing throughout the history (regardless
	 * of the branch). The only guarantee is, that this timestamp will not be
	 * smaller than {@link #originalTimestamp}.
	 *
	 * Once set this is only allowed to increase (which might be necessary), as
	 * it would otherwise violate the schedulable condition (see comment on the
	 * method).
	 */
	private long adjustedTimestamp = NOT_SET;

	/** Direct parents of this revision. */
	private final List<CommitTreeNode> parents = new ArrayList<>();

	/**
	 * Cache for non-empty transitive parent commits, i.e. the parent commits to
	 * be diffed against.
	 */
	private List<CommitTreeNode> nonEmptyParents = null;

	/**
	 * Holds the injected parent for this revision. As this injected parent is a
	 * {@link CommitDescriptor} (instead of a {@link CommitTreeRevision}), this
	 * may not be used to connect commit nodes which are part of the commit
	 * tree.
	 */
	private CommitDescriptor injectedParent;

	/** See {@link ECommitTreeNodeState}. */
	private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;

	/** Contains the {@link CommitTree} this is attached to. */
	private CommitTree commitTree;

	/**
	 * A new node starts UNPROCESSED, with no adjusted timestamp and no tree. Calls that go through
	 * accessCommitTree fail until adopt has run.
	 */
	public CommitTreeNode(CommitTreeRevision revision, long timestamp) {
		this.revision = revision;
		originalTimestamp = timestamp;
	}

	/** Adds a parent. */
	public void addParent(CommitTreeNode parent) {
		// A node listed as its own parent could never be seen as processed before itself, so it
		// would never become schedulable. Equality covers revision and branch, so the same hash on
		// another branch is allowed.
		CCSMAssert.isFalse(parent.getRevision().equals(revision),
				"Parents may not contain revision: " + revision + " (Parent: " + parent + ")");
		parents.add(parent);
	}

	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	/**
	 * Returns the branch name.
	 * <p>
	 * This method is here for convenience. <b>But beware:</b> This method might
	 * not return the branch name by which it was discovered. If the branch is
	 * renamed at some point, it will instead return the current branch name.
	 */
	public String getBranchName() {
		return revision.getBranchName();
	}

	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	/**
	 * Connects the node to the given {@link CommitTree}, letting the tree adopt
	 * the node.
	 */
	protected void adopt(CommitTree commitTree) {
		// A node belongs to exactly one tree, because setAdjustedTimestamp reports back to that
		// tree.
		CCSMAssert.isTrue(this.commitTree == null, "May not adopt twice!");
		this.commitTree = commitTree;
	}

	public List<CommitTreeNode> getParents() {
		// This is the live list, not a copy. Changing it alters the traversals, and it does not
		// reset an already cached nonEmptyParents.
		return parents;
	}

	@Override
	public List<CommitTreeRevision> getParentRevisions() {
		return CollectionUtils.map(parents, CommitTreeNode::getRevision);
	}

	/**
	 * Method to get the commit tree. This is to reduce unnecessary null checks
	 * while appropriately logging if these checks fail.
	 */
	private CommitTree accessCommitTree() throws AssertionError {
		// Fails for nodes that were never adopted, for example ones built outside a tree.
		CCSMAssert.isNotNull(commitTree, "Operation not support on isolated nodes!");
		return commitTree;
	}

	@Override
	public ECommitTreeNodeState getState() {
		return state;
	}

	@Override
	public OptionalLong getAdjustedTimestamp() {
		// NOT_SET (-1) is the sentinel for an unset value. It is reported as empty rather than as
		// a timestamp.
		if (adjustedTimestamp == NOT_SET) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(adjustedTimestamp);
	}

	/** Called by the commit tree to set the adjustedTimestamp. */
	public void setAdjustedTimestamp(long adjustedTimestamp) {
		// Rejecting negatives keeps an assigned value from being mistaken for NOT_SET. The field
		// is set before notifying the tree, so updateAdjustment sees the new value.
		CCSMAssert.isTrue(adjustedTimestamp >= 0, "May not set adjusted timestamp to negative value!");
		this.adjustedTimestamp = adjustedTimestamp;
		accessCommitTree().updateAdjustment(this);
	}

	/**
	 * Returns a list of all non-empty parents.
	 * <p>
	 * For better understanding: <br>
	 * When calculating the diff, we might encounter empty parents to be
	 * optimized out. The relevant parents will be those that are a) not empty
	 * and b) have the shortest topological distance from this node. (It is
	 * critical that these are exactly those parents which we diffed in an
	 * earlier step).
	 * <p>
	 * Remark: This will also eliminate any revisions from which the current one
	 * inherits transitively. That is because any later nodes are guaranteed to
	 * have been processed when this commit is processed. This might save one
	 * diff for merges.
	 *
	 * @param isSchedulableFilter
	 *            This filter must match the filter used during the scheduling
	 *            to ensure that all inspected nodes have been processed.
	 * @throws AssertionError
	 *             If a visited parent node is neither processed, empty nor
	 *             skipped.
	 */
	@Override
	public List<CommitTreeNode> getNonEmptyParents(Predicate<CommitTreeNode> isSchedulableFilter, ILogger logger) {
		/**
		 * This algorithm is a bit tricky: We rely on the fact, that every
		 * visited node will be processed when we reach the current node. This
		 * holds by the invariant, that we may only process a node, if its
		 * parents have been processed before.
		 */
		if (nonEmptyParents != null) {
			// The result is computed once and cached. Later state changes of ancestors are not
			// reflected.
			return nonEmptyParents;
		}
		List<CommitTreeNode> processedParents = new ArrayList<>();
		// Nodes are polled from the head and ancestors are pushed to the head, so the walk is
		// depth-first. Each parent's ancestry is finished before the next direct parent is
		// visited.
		Deque<CommitTreeNode> nodesToProcess = new LinkedList<>(parents);
		// Identity-based and seeded with the direct parents, so an ancestor reachable along
		// several paths is enqueued only once.
		Set<CommitTreeNode> seen = new IdentityHashSet<>(parents);

		while (!nodesToProcess.isEmpty()) {
			CommitTreeNode current = nodesToProcess.poll();
			// Nodes outside the filter are dropped together with the ancestry behind them.
			if (!isSchedulableFilter.test(current)) {
				continue;
			}
			switch (current.getState()) {
			case EMPTY:
			case SKIPPED:
				// EMPTY and SKIPPED are quite similar, hence sharing code
				CollectionUtils.reverse(current.getParents()).stream().filter(seen::add).forEach(nodesToProcess::push);
				break;
			// A processed node ends the walk on that path. Its own ancestors are not inspected.
			case PROCESSED:
				processedParents.add(current);
				break;
			default:
				// UNPROCESSED or SCHEDULED here means the node was scheduled before all of its
				// filtered parents were done.
				CCSMAssert.fail("May not receive non-empty parents of " + revision
						+ ", as there are non-processed parent nodes, such as " + current.getRevision()
						+ " which has state " + current.getState());
			}
		}
		// The order matters: transitive reduction first, then one parent per branch, then the
		// same-branch parent moved to the front.
		List<CommitTreeNode> reducedParents = eliminateTransitivelyDependentCommits(processedParents,
				revision.getBranchName());
		nonEmptyParents = recoverFromMultipleParentsFromSameBranch(logger, reducedParents);
		ensureSameBranchIsFirstParent(nonEmptyParents, revision.getBranchName());
		return nonEmptyParents;
	}

	/**
	 * Ensures, that if there is a parent on the same branch, it is moved to be
	 * the first element of the list. This is useful for subsequent diffing, as
	 * we will diff against the first parent of a commit by default.
	 */
	private static void ensureSameBranchIsFirstParent(List<CommitTreeNode> nonEmptyParents,
			String branchOfCurrentNode) {
		// Example: the current node is on main and the parents are [a@feature, b@main]; the result
		// is [b@main, a@feature]. Only the first match is moved.
		OptionalInt indexOfParentOnSameBranch = IntStream.range(0, nonEmptyParents.size())
				.filter(i -> nonEmptyParents.get(i).getBranchName().equals(branchOfCurrentNode)).findFirst();
		if (indexOfParentOnSameBranch.isPresent() && indexOfParentOnSameBranch.getAsInt() != 0) {
			CommitTreeNode parentOnSameBranch = nonEmptyParents.get(indexOfParentOnSameBranch.getAsInt());
			nonEmptyParents.remove(indexOfParentOnSameBranch.getAsInt());
			nonEmptyParents.add(0, parentOnSameBranch);
		}
	}

	/**
	 * For certain branching configurations, git might return this, even if the
	 * {@link CommitTree} should prevent it - in known cases. Basically in case
	 * of cherry-picks, where a merge contains a cherry-picked commit, followed
	 * by having had the commit itself in HEAD.
	 * <p>
	 * Including such a commit twice, would lead CommitCC to produce inconsistent
	 * change-assessments.
	 * <p>
	 * By this logic, we keep the first parent, which is the lowest distance
	 * from the current commit, by the way of how the {@link CommitTree} built
	 * the parent list.
	 */
	private static List<CommitTreeNode> recoverFromMultipleParentsFromSameBranch(ILogger logger,
			List<CommitTreeNode> reducedParents) {
		// Example: three parents on two distinct branches gives 2 < 3, so the list is reduced to
		// the first parent of each branch.
		long branchCount = reducedParents.stream().map(x -> x.getRevision().getBranchName()).distinct().count();
		if (branchCount < reducedParents.size()) {
			logger.error("Had multiple parents from same branch, which should not happen: " + reducedParents);
			Set<String> branches = new HashSet<>();
			reducedParents = CollectionUtils.filter(reducedParents,
					parent -> branches.add(parent.getRevision().getBranchName()));
			logger.error("Continuing with reduced set: " + reducedParents);
		}
		return reducedParents;
	}

	/** See {@link #getNonEmptyParents(Predicate, ILogger)} for more info. */
	private static List<CommitTreeNode> eliminateTransitivelyDependentCommits(List<CommitTreeNode> nodes,
			String preserveBranchName) {
		// Early quit
		if (nodes.isEmpty()) {
			return nodes;
		}
		// getAsLong throws if any processed parent lacks an adjusted timestamp.
		long minAdjustedTimestamp = nodes.stream().mapToLong(node -> node.getAdjustedTimestamp().getAsLong()).min()
				.getAsLong();
		Set<CommitTreeRevision> seenRevisions = new HashSet<>();
		Deque<CommitTreeNode> toBeProcessed = new LinkedList<>(nodes);

		while (!toBeProcessed.isEmpty()) {
			CommitTreeNode node = toBeProcessed.poll();
			for (CommitTreeNode parent : node.getParents()) {
				// Optimization: A parent older than the oldest node we look at
				// cannot be one of these nodes.
				if (parent.getAdjustedTimestamp().getAsLong() < minAdjustedTimestamp) {
					continue;
				} else if (!seenRevisions.add(parent.getRevision())) {
					continue;
				}
				toBeProcessed.add(parent);
			}
		}
		// Candidates reached as an ancestor of another candidate are already in the set and are
		// dropped; duplicates in the input are also dropped. Example: nodes [A, B] where A is an
		// ancestor of B gives [B].
		List<CommitTreeNode> result = CollectionUtils.filter(nodes, node -> seenRevisions.add(node.getRevision()));
		// The reduction may have removed every parent on the current node's branch.
		ensureCommitFromBranchIsPreserved(nodes, preserveBranchName, result);
		return result;
	}

	/**
	 * Ensures, that if the touched branch is retained, even if all its commits
	 * might be eliminated by the transitive closure. If the branch is not
	 * present, it will select the latest one by the original timestamp.
	 */
	private static void ensureCommitFromBranchIsPreserved(List<CommitTreeNode> nodes, String preserveBranchName,
			List<CommitTreeNode> result) {
		if (streamOfNodesWithBranchName(preserveBranchName, result).findAny().isPresent()) {
			return;
		}
		// The newest candidate on that branch by original timestamp is reinserted at the front.
		Optional<CommitTreeNode> additionalParent = streamOfNodesWithBranchName(preserveBranchName, nodes)
				.max(Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));
		if (additionalParent.isPresent()) {
			result.add(0, additionalParent.get());
		}
	}

	/** Fetches nodes with the specified branch name. */
	private static Stream<CommitTreeNode> streamOfNodesWithBranchName(String branchName, List<CommitTreeNode> result) {
		return result.stream().filter(node -> node.getRevision().getBranchName().equals(branchName));
	}

	/** Returns the current adjusted commit descriptor. */
	public CommitDescriptor getAdjustedCommitDescriptor() {
		return new CommitDescriptor(revision.getBranchName(), adjustedTimestamp);
	}

	/** Returns true, iff this commit has any parents. */
	public boolean hasParents() {
		return !parents.isEmpty();
	}

	/** Sets the state to the provided new one. */
	public void setState(ECommitTreeNodeState state) {
		this.state = state;
	}

	/**
	 * <p>
	 * Returns whether a node may be scheduled to be processed. Returns true, if
	 * and only if:
	 * </p>
	 * - the node itself is "schedulable", as per filter
	 * <p>
	 * AND
	 * <p>
	 * - all parents, which are "schedulable", as per filter have already been
	 * processed
	 * <p>
	 * Remark: If this is the first commit in a branch, we always return true.
	 */
	public boolean isSchedulable(Predicate<CommitTreeNode> isSchedulableFilter) {
		if (!getAdjustedTimestamp().isPresent()) {
			// Scheduling order depends on adjusted timestamps, so these must be assigned before
			// any node is considered.
			throw new AssertionError("Expecting adjusted timestamp to be present at this point: " + this.toString());
		}
		if (!isSchedulableFilter.test(this)) {
			return false;
		}
		for (CommitTreeNode parent : getParents()) {
			// Parents outside the filter never block this node.
			if (!isSchedulableFilter.test(parent)) {
				continue;
			}
			if (!parent.isProcessed()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true, if and only if the node matches the filter, has a parent on
	 * a different branch, and either has exactly one parent or at least one
	 * processed parent.
	 */
	public boolean isPreAnnounceable(Predicate<CommitTreeNode> isSchedulableFilter) {
		if (!isSchedulableFilter.test(this)) {
			return false;
		}
		// Example: a single parent on another branch qualifies even if that parent is unprocessed.
		// A merge with two parents needs at least one processed parent.
		return hasParentOnOtherBranch() && (parents.size() == 1 || hasProcessedParent());
	}

	/** Returns true, iff any of the direct parents is processed already. */
	private boolean hasProcessedParent() {
		return CollectionUtils.anyMatch(getParents(), CommitTreeNode::isProcessed);
	}

	/** Returns true, if one of the parents is from a different branch. */
	public boolean hasParentOnOtherBranch() {
		String branchName = revision.getBranchName();
		return CollectionUtils.anyMatch(parents, parent -> !parent.getRevision().getBranchName().equals(branchName));
	}

	/**
	 * Returns true, iff this node may be considered to be branched off from an
	 * already processed commit.
	 *
	 * Relevant, when deciding if a revision may be released.
	 */
	private boolean isProcessed() {
		// EMPTY and SKIPPED count as done, matching the states that getNonEmptyParents walks past.
		return state == ECommitTreeNodeState.PROCESSED
				|| state == ECommitTreeNodeState.EMPTY
				|| state == ECommitTreeNodeState.SKIPPED; // skipped also requires this
	}

	public CommitDescriptor getInjectedParent() {
		return injectedParent;
	}

	/**
	 * Package-private, so only code in this package sets the injected parent.
	 */
	void setInjectedParent(CommitDescriptor injectedParent) {
		this.injectedParent = injectedParent;
	}

	@Override
	public String toString() {
		return "CommitTreeNode [revision=" + revision + ", originalTimestamp=" + originalTimestamp
				+ ", adjustedTimestamp=" + adjustedTimestamp + ", parentRevisions=" + getParentRevisions() + ", state="
				+ state + "]";
	}
}
