package com.melnevo.index.merge_request;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Tries to compute two commits' approximate merge base without traversing the entire development history.
 */
public class MergeBaseResolver {
	/**
	 * The timespan that the resolver will backoff from where the source and target commit's histories diverged (to the
	 * past) to discover both histories' common ancestor.
	 */
	static final long BACKOFF_TIMESPAN = Duration.ofDays(7).toMillis();

	/** Caches the parented commits so they don't have to be resolved from the index twice. */
	private final HashMap<CommitDescriptor, ParentedCommitDescriptor> parentedCommits = new HashMap<>();

	private MergeBaseResolver() {
	}

	/**
	 * Computes a merge request's merge parent info.
	 *
	 * @throws BadRequestException if the provided commit descriptors are not found in the index.
	 */
	public static Optional<MergeBaseInfo> computeMergeBaseInfo(
			CommitDescriptor inputSourceCommit, CommitDescriptor inputTargetCommit,
			CommitDescriptorIndex commitIndex) throws StorageException, BadRequestException {
		// Both inputs are snapped to the nearest actual commit at or before their timestamp before
		// any traversal.
		ParentedCommitDescriptor sourceCommit = resolveCommitOrThrow(inputSourceCommit, commitIndex);
		ParentedCommitDescriptor targetCommit = resolveCommitOrThrow(inputTargetCommit, commitIndex);
		// A fresh instance per call keeps the parented-commit cache scoped to one computation.
		MergeBaseResolver resolverInstance = new MergeBaseResolver();
		resolverInstance.loadRelevantCommits(sourceCommit, targetCommit, commitIndex);
		return resolverInstance.computeMergeParentInfo(sourceCommit, targetCommit);
	}

	/**
	 * Recursively descends the source and target commit's ancestor trees until source and target commit's ancestors
	 * meet.
	 */
	private void loadRelevantCommits(ParentedCommitDescriptor sourceCommit,
			ParentedCommitDescriptor targetCommit, CommitDescriptorIndex commitIndex)
			throws StorageException {
		// Seeds the cache so that exploreAncestors can read both start commits without an index
		// lookup.
		parentedCommits.put(sourceCommit, sourceCommit);
		parentedCommits.put(targetCommit, targetCommit);
		Set<CommitDescriptor> sourceTree = new HashSet<>();
		Set<CommitDescriptor> targetTree = new HashSet<>();
		Set<CommitDescriptor> sourceTreeFrontier = new HashSet<>(Collections.singleton(sourceCommit));
		Set<CommitDescriptor> targetTreeFrontier = new HashSet<>(Collections.singleton(targetCommit));
		// Loops until the source frontier is empty, either through the time limit or because all
		// its nodes were reached by the target tree.
		while (!sourceTreeFrontier.isEmpty()) {
			// advance both trees down to the first level the other tree has aborted at, either because the trees
			// connect, or because of the time limit
			sourceTreeFrontier = advanceTree(sourceTreeFrontier, sourceTree,
					getTimestampOrZeroIfNull(oldest(targetTreeFrontier)) - MergeBaseResolver.BACKOFF_TIMESPAN,
					commitIndex);
			if (sourceTreeFrontier.isEmpty()) {
				// source tree construction aborted because of time limit, so no more iteration necessary
				return;
			}
			// if the trees connect on the older side of the sourceTreeFrontier, the other tree continues its descend
			targetTreeFrontier = advanceTree(targetTreeFrontier, targetTree,
					getTimestampOrZeroIfNull(oldest(sourceTreeFrontier)) - 1, commitIndex);

			// if the trees connect at the oldest sub-level of sourceTreeFrontier's nodes, then remove those
			// from the frontier...
			sourceTreeFrontier.removeAll(targetTreeFrontier);
			// ...and continue with the remaining nodes
			sourceTreeFrontier.removeAll(targetTree);
		}
	}

	private static long getTimestampOrZeroIfNull(CommitDescriptor commit) {
		if (commit != null) {
			return commit.getTimestamp();
		}
		return 0;
	}

	/**
	 * Recursively descends the tree one level down for every frontier node. If a branching commit is found, it is added
	 * to the next frontierNodes, otherwise explored further.
	 *
	 * @param treeNodes    is a set collecting all tree member commits.
	 * @param breakTimestamp the timestamp restricting the exploration horizon. If the next frontierNode's timestamp is
	 *                        older than that, the tree won't descend below it and instead just return the current
	 *                        frontierNode.
	 * @return the new frontierNodes for the next recursive iteration
	 */
	private Set<CommitDescriptor> advanceTree(Set<CommitDescriptor> frontierNodes,
			Set<CommitDescriptor> treeNodes, long breakTimestamp, CommitDescriptorIndex commitIndex) throws StorageException {
		// A missing frontier yields 0 minus the backoff, which is clamped to 0 so the branch scan
		// starts at the epoch.
		if (breakTimestamp < 0) {
			breakTimestamp = 0;
		}
		HashSet<CommitDescriptor> newFrontier = new HashSet<>();
		Deque<CommitDescriptor> worklist = new ArrayDeque<>(frontierNodes);
		while (!worklist.isEmpty()) {
			CommitDescriptor frontierNode = worklist.poll();

			// Nodes reached through several branches are expanded only once, which also stops
			// cycles in the worklist.
			if (treeNodes.contains(frontierNode)) {
				// if the node was already examined once, retain only one copy of it
				continue;
			}

			treeNodes.add(frontierNode);

			worklist.addAll(advanceFrontierNode(frontierNode, breakTimestamp, newFrontier, treeNodes, commitIndex));
		}
		return newFrontier;
	}

	/**
	 * Descends the tree on a specific frontier node, adding all non-branch nodes to treeNodes and the first branch node
	 * before breakTimestamp to newFrontier. All branch commits will be added to worklist.
	 */
	private Set<CommitDescriptor> advanceFrontierNode(
			CommitDescriptor frontierNode, long breakTimestamp,
			HashSet<CommitDescriptor> newFrontier,
			Set<CommitDescriptor> treeNodes, CommitDescriptorIndex commitIndex) throws StorageException {
		// Add the other branch as parents directly if reaching a branch commit. The branch
		// commit on the current frontierNode's branch is never looked at again unless another branch points to it
		Set<CommitDescriptor> newWorklistItems = new HashSet<>(
				getParentsOnOtherBranch(cacheParentedCommit(frontierNode, commitIndex)));
		// Collect the commits on the same branch between the break timestamp and the frontier node
		List<ParentedCommitDescriptor> commitsInTimeframe = getAllCommitsOnBranchFromTo(frontierNode.getBranchName(),
				breakTimestamp, frontierNode.getTimestamp() - 1, commitIndex);
		if (!commitsInTimeframe.isEmpty()) {
			CommitDescriptor oldestInTimeframe = oldest(commitsInTimeframe);
			for (ParentedCommitDescriptor commitOnBranch : commitsInTimeframe) {
				// add the oldest commit to the frontier and branch commit's parents to the worklist
				cacheParentedCommit(commitOnBranch, commitIndex);
				newWorklistItems.addAll(getParentsOnOtherBranch(commitOnBranch));
				// Identity comparison is enough because oldestInTimeframe was taken from this same
				// list.
				if (commitOnBranch != oldestInTimeframe) {
					// accumulate all commits in our timeframe in the tree, except the oldest, which is the
					// frontier
					treeNodes.add(commitOnBranch);
				} else {
					newFrontier.add(oldestInTimeframe);
				}
			}
		} else {
			// No commits on the branch within the timeframe, so descend one level to the next actual commit
			Optional<CommitDescriptor> nextParent = commitIndex
					.getFirstActualCommitBeforeOrAt(
							new CommitDescriptor(frontierNode.getBranchName(), frontierNode.getTimestamp() - 1), 0);
			if (nextParent.isPresent()) {
				newFrontier.add(nextParent.get());
				newWorklistItems.addAll(getParentsOnOtherBranch(cacheParentedCommit(nextParent.get(), commitIndex)));
			}
		}
		return newWorklistItems;
	}

	/**
	 * Stores a {@link ParentedCommitDescriptor}'s with {@link #parentedCommits}.
	 *
	 * @param commit - If this commit is a {@link ParentedCommitDescriptor} it will get directly cached. Otherwise the
	 *               {@link ParentedCommitDescriptor} is resolved from the {@link CommitDescriptorIndex}.
	 * @throws StorageException If reading from the {@link CommitDescriptorIndex} fails.
	 */
	private ParentedCommitDescriptor cacheParentedCommit(CommitDescriptor commit, CommitDescriptorIndex commitIndex)
			throws StorageException {
		ParentedCommitDescriptor storedCommit = parentedCommits.get(commit);
		if (storedCommit != null) {
			return storedCommit;
		}

		ParentedCommitDescriptor parentedCommit = null;
		if (commit instanceof ParentedCommitDescriptor) {
			parentedCommit = (ParentedCommitDescriptor) commit;
		} else {
			// May return null for an unknown commit; that null is cached too and later skipped by
			// getCachedDirectParentsOf.
			parentedCommit = commitIndex.getCommit(commit);
		}

		parentedCommits.put(commit, parentedCommit);
		return parentedCommit;
	}

	private static CommitDescriptor oldest(Collection<? extends CommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return null;
		}
		return Collections.min(commits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
	}

	private static List<ParentedCommitDescriptor> getAllCommitsOnBranchFromTo(
			String branchName, long fromTimestamp, long toTimestamp, CommitDescriptorIndex commitIndex) throws StorageException {
		// An empty or inverted range, e.g. from 0 to -1 for a commit at time 0, returns no
		// commits.
		if (fromTimestamp >= toTimestamp) {
			return Collections.emptyList();
		}

		List<ParentedCommitDescriptor> allCommitsOnBranch = commitIndex.getCommits(commitIndex.getAllCommitsOnBranchBetween(
				new CommitDescriptor(branchName, fromTimestamp),
				new CommitDescriptor(branchName, toTimestamp)));
		// The end commit is added separately, as the range lookup is not relied on to include the
		// upper bound.
		ParentedCommitDescriptor toCommit = commitIndex
				.getCommit(new CommitDescriptor(branchName, toTimestamp));
		if (toCommit != null) {
			allCommitsOnBranch.add(toCommit);
		}

		return allCommitsOnBranch;
	}

	private static List<CommitDescriptor> getParentsOnOtherBranch(ParentedCommitDescriptor commit) {
		// Parents on the same branch are left out because the per-branch time scan already covers
		// them.
		return CollectionUtils.filter(commit.getParentCommits(), parent -> !parent.getBranchName().equals(commit.getBranchName()));
	}

	private static ParentedCommitDescriptor resolveCommitOrThrow(
			CommitDescriptor commit, CommitDescriptorIndex commitIndex) throws StorageException, BadRequestException {
		Optional<CommitDescriptor> actualCommit = commitIndex.getFirstActualCommitBeforeOrAt(commit, 0);
		if (!actualCommit.isPresent()) {
			throw new BadRequestException("Could not find actual commit for branch " + commit.getBranchName()
					+ " at timestamp " + commit.getTimestamp());
		}
		return commitIndex.getCommit(actualCommit.get());
	}

	/**
	 * Given the source and target commit's ancestor sets, computes all MR parent informations.
	 * <p>
	 * To do so, at first we compute all ancestors of the target commit known from recursively descending its parent
	 * commits until we find the source commit (stop criterion). Then we simply compute all ancestors of source by
	 * recursively walking to the parent commits until we have found the commits of target (stop criterion). This gives
	 * us the set of ancestors of the source commit that are not an ancestor of the target commit, as we have stopped
	 * looking for ancestors when reaching a commit we already know.
	 * <p>
	 * Assuming that source and target trees connect they would necessarily have to share a common ancestor. This
	 * ancestor is then found by first collecting all parents of the distinct ancestors set and substracting the
	 * distinct ancestors from it, only leaving behind to common ancestor, i.e. the merge base.
	 * <p>
	 * Lastly, {@code oldestNonMergeParentOfSource} holds a commit which is a descendant of the merge base but
	 * an ancestor of the source commit and hence in {@code distinctSourceAncestors}. It can be computed by descending
	 * the graph down from the merge base which is accomplished by {@link
	 * #computeNonMergeChildrenOfCommit(CommitDescriptor, Set)}.
	 */
	private Optional<MergeBaseInfo> computeMergeParentInfo(CommitDescriptor sourceCommit, CommitDescriptor targetCommit) {
		// Stopping at the source commit keeps the target walk from re-entering the source history
		// when source is a target ancestor.
		Set<CommitDescriptor> ancestorsOfTarget = exploreAncestors(targetCommit,
				Collections.singleton(sourceCommit));
		Set<CommitDescriptor> ancestorsOfSource = exploreAncestors(sourceCommit, ancestorsOfTarget);
		if (!CollectionUtils.anyMatch(ancestorsOfSource, ancestorsOfTarget::contains)) {
			// trees do not connect, abort
			return Optional.empty();
		}
		// Source being a target ancestor, or having no known parents, makes the source commit
		// itself the merge base.
		if (ancestorsOfTarget.contains(sourceCommit) || ancestorsOfSource.size() == 1) {
			return Optional.of(new MergeBaseInfo(sourceCommit, null, Collections.emptySet()));
		}
		Set<ParentedCommitDescriptor> ancestorsOfSourceButNotOfTarget = getCachedParentedCommits(
				CollectionUtils.differenceSet(ancestorsOfSource, ancestorsOfTarget));
		Pair<CommitDescriptor, Optional<ParentedCommitDescriptor>> mergeBase = computeMergeBase(ancestorsOfSourceButNotOfTarget);
		return Optional.of(new MergeBaseInfo(mergeBase.getFirst(), mergeBase.getSecond().orElse(null), ancestorsOfSourceButNotOfTarget));
	}

	/**
	 * Recursively descends the commit-graph from the start commit to its parents until the stop commits are reached.
	 * Resembles a stripped-down, ancestor-only variant of a breadth-first search to collect all ancestors of the start
	 * commit.
	 */
	private Set<CommitDescriptor> exploreAncestors(CommitDescriptor startCommit, Set<CommitDescriptor> stopCommits) {
		// Parents missing from the cache end the walk on that path, so the result holds only
		// commits loaded earlier.
		Set<CommitDescriptor> ancestors = new HashSet<>(Collections.singleton(startCommit));
		TreeSet<CommitDescriptor> ancestorGeneration = new TreeSet<>(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		ancestorGeneration.add(startCommit);
		while (!ancestorGeneration.isEmpty()) {
			ancestorGeneration = getCachedDirectParentsOf(ancestorGeneration);
			ancestors.addAll(ancestorGeneration);
			// Stop commits are recorded as ancestors but not expanded further.
			ancestorGeneration.removeAll(stopCommits);
		}
		return ancestors;
	}

	/**
	 * Computes the last common ancestor of a source and target commit from the set of all source-commit ancestors which
	 * are not an ancestor of the target commit.
	 *
	 * @param ancestorsOfSourceButNotOfTarget Collects all ancestors of the source commit that are not an ancestor of
	 *                                        the target commit.
	 */
	private static Pair<CommitDescriptor, Optional<ParentedCommitDescriptor>> computeMergeBase(
			Set<ParentedCommitDescriptor> ancestorsOfSourceButNotOfTarget) {
		// Parents of distinct source ancestors that are not distinct themselves lie on the shared
		// history; the newest one is taken as the merge base. get() relies on the caller having
		// found a connection.
		CommitDescriptor mergeBase = CollectionUtils.unionSetAll(CollectionUtils.map(ancestorsOfSourceButNotOfTarget,
				ParentedCommitDescriptor::getParentCommits)).stream().filter(commit -> !ancestorsOfSourceButNotOfTarget.contains(commit)).max(
						CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();
		Set<ParentedCommitDescriptor> nonMergeChildrenInSourceHistory = computeNonMergeChildrenOfCommit(mergeBase,
				ancestorsOfSourceButNotOfTarget);
		// Despite the name, max by timestamp selects the newest non-merge child.
		Optional<ParentedCommitDescriptor> oldestNonMergeChildInSourceHistory = nonMergeChildrenInSourceHistory.stream().max(
				CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		return new Pair<>(mergeBase, oldestNonMergeChildInSourceHistory);
	}

	/**
	 * Computes the merge base's (non-merge commit) children that are ancestors of the source commit by recursively
	 * building the commit graph upward.
	 */
	private static Set<ParentedCommitDescriptor> computeNonMergeChildrenOfCommit(
			CommitDescriptor spawnCommit,
			Set<ParentedCommitDescriptor> ancestorsOfSource) {
		Set<ParentedCommitDescriptor> nonMergeChildrenInSourceHistory = new HashSet<>();
		Deque<ParentedCommitDescriptor> childrenOfMergeBase = new ArrayDeque<>(
				CollectionUtils.filterToSet(ancestorsOfSource, commit -> commit.getParentCommits().contains(spawnCommit)));

		while (!childrenOfMergeBase.isEmpty()) {
			ParentedCommitDescriptor current = childrenOfMergeBase.pop();
			// Merge commits are skipped through to their own children so that only non-merge
			// descendants are reported.
			if (current.isMergeCommit()) {
				Set<ParentedCommitDescriptor> childrenOfCurrent = CollectionUtils.filterToSet(ancestorsOfSource,
						commit -> commit.getParentCommits().contains(current));
				childrenOfMergeBase.addAll(childrenOfCurrent);
			} else {
				nonMergeChildrenInSourceHistory.add(current);
			}
		}

		return nonMergeChildrenInSourceHistory;
	}

	private Set<ParentedCommitDescriptor> getCachedParentedCommits(
			Set<CommitDescriptor> shallowCommits) {
		Set<ParentedCommitDescriptor> fullCommits = new HashSet<>(shallowCommits.size());
		for (CommitDescriptor commit : shallowCommits) {
			ParentedCommitDescriptor fullCommit = parentedCommits.get(commit);
			// Every distinct source ancestor must have been cached during loading; a miss
			// indicates an inconsistent walk.
			CCSMAssert.isNotNull(fullCommit, "Cache failure for " + commit);
			fullCommits.add(fullCommit);
		}
		return fullCommits;
	}

	private TreeSet<CommitDescriptor> getCachedDirectParentsOf(TreeSet<CommitDescriptor> ancestorGeneration) {
		// Parents are ordered by timestamp only, so two distinct parents with equal timestamps
		// collapse into one entry.
		TreeSet<CommitDescriptor> parents = new TreeSet<>(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		List<ParentedCommitDescriptor> fullCommits = CollectionUtils.map(ancestorGeneration, parentedCommits::get);
		for (ParentedCommitDescriptor commit : fullCommits) {
			if (commit != null) {
				parents.addAll(commit.getParentCommits());
			}
		}
		return parents;
	}
}
