package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Labels the nodes with branch names by building paths: for each branch, starting from its head commit or from nodes
 * known to belong to it, only the most probable path is labeled with the branch name, until a node that already has a
 * label is reached.
 * <p>
 * Labels are stored in the branch name provided by {@link CommitGraphNode#getBranchName()}.
 */
public class PathBuildingBranchLabeler implements IBranchLabeler {

	/**
	 * Some remote names are given as prefixes of branches (for instance "origin/master"). We strip those in this list
	 * from the branch names.
	 */
	private static final Set<String> STRIPPED_PREFIXES = CollectionUtils.asHashSet("origin", "upstream", "remotes");

	/** Bonus for the first parent, which is preferred when following a path. */
	private static final int FIRST_PARENT_BONUS = 2;

	/**
	 * Initial map of existing branch labels. Might contain mostly false labels that have to be corrected by the
	 * algorithm. It is cleared and filled with the new labels when {@link #setBranchLabelsForCommits()} is called.
	 */
	private Map<String, String> branchNamesByCommitNameFromGitInfoIndex;

	/** Maps commit hash to the corresponding {@link CommitGraphNode}. */
	private Map<String, CommitGraphNode> nodesByName;

	/** List of branches and their head commit hash. */
	private PairList<String, String> branchesWithHeadCommit;

	/** Name of the default branch, such as master or develop. */
	private String defaultBranchName;

	/** Decides whether a branch name is of interest and should not be ignored for this purpose. */
	private final Predicate<String> isBranchIncluded;

	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitNameFromGitInfoIndex,
			Map<String, CommitGraphNode> nodesByName, PairList<String, String> branchesWithHeadCommit,
			String defaultBranchName, Predicate<String> isBranchIncluded) {
		this.branchNamesByCommitNameFromGitInfoIndex = branchNamesByCommitNameFromGitInfoIndex;
		this.nodesByName = nodesByName;
		this.branchesWithHeadCommit = branchesWithHeadCommit;
		this.defaultBranchName = defaultBranchName;
		this.isBranchIncluded = isBranchIncluded;
	}

	@Override
	public void setBranchLabelsForCommits() {
		// Identity semantics keep nodes apart regardless of how CommitGraphNode defines equals.
		SetMap<CommitGraphNode, String> nodeToPossibleBranches = new SetMap<>() {
			@Override
			protected Map<CommitGraphNode, Set<String>> createUnderlyingMap() {
				return new IdentityHashMap<>();
			}
		};

		// stores how often a certain branch name appears in all merge messages.
		CounterSet<String> branchNameFrequency = new CounterSet<>();
		fillPossibleBranchNamesAndBranchFrequency(nodeToPossibleBranches, branchNameFrequency);

		// due to inconsistencies the path for the most important branch names is most
		// likely a bit off. Thus, we label those first, to start every subsequent
		// property on their best path, reducing flaws. because head commits are the
		// most reliable source of information about the nodes.

		labelBranchesWithHeadCommit(nodeToPossibleBranches, branchNameFrequency);

		// Remaining branches known only from merge messages or old labels are labeled afterwards.
		labelUnknownNodesByBranchFrequency(nodeToPossibleBranches, branchNameFrequency);

		// Must run last: it clears and refills the index map that determineNodeWeight reads during
		// labeling.
		storeLabelsInGitIndex();
	}

	private void labelBranchesWithHeadCommit(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {
		Comparator<Pair<String, String>> compareByBranchFrequency = Comparator
				.<Pair<String, String>, Integer>comparing(pair -> branchNameFrequency.getValue(pair.getFirst()))
				// first most frequent branches appear
				.reversed()
				// but if same frequency, sort them alphabetically so the results are deterministic
				.thenComparing(pair -> pair.getFirst());

		// A head commit absent from nodesByName is skipped, so no null enters the start set.
		branchesWithHeadCommit.stream().filter(pair -> nodesByName.get(pair.getSecond()) != null)
				.sorted(compareByBranchFrequency).forEach(
				pair -> labelBestPath(Collections.singleton(nodesByName.get(pair.getSecond())), pair.getFirst(),
						nodeToPossibleBranches));
	}

	private void labelUnknownNodesByBranchFrequency(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {
		// Inverting gives, for each branch name, all nodes that may belong to it, used as start
		// nodes.
		SetMap<String, CommitGraphNode> startNodesByBranch = nodeToPossibleBranches.invert();

		// clear branch names that we already processed
		branchesWithHeadCommit.forEach((branch, commit) -> startNodesByBranch.removeCollection(branch));

		// Descending frequency, as for head branches, with the name as tie-breaker for determinism.
		startNodesByBranch.getKeys().stream()
				.sorted(Comparator.<String, Integer> comparing(branchNameFrequency::getValue).reversed()
						.thenComparing(x -> x))
				.forEach(branch -> labelBestPath(startNodesByBranch.getCollection(branch), branch,
						nodeToPossibleBranches));
	}

	/** Creates index structures for quick lookup and labeling of branches. */
	private void fillPossibleBranchNamesAndBranchFrequency(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {

		// default branch has highest frequency by default, to prevent e.g. cherry-picked
		// actions on it to override the default branch.
		branchNameFrequency.inc(defaultBranchName, 1000000);

		// Old labels are collected as candidates and then cleared, so every node starts unlabeled
		// and only new paths set labels.
		for (CommitGraphNode node : nodesByName.values()) {

			// clear all generated branch names from last run
			if (node.hasBranchNameSet()) {

				// Excluded names are dropped as candidates but still cleared, so those nodes get
				// relabeled.
				if (isBranchNameIncluded(node)) {
					nodeToPossibleBranches.add(node, node.getBranchName());
				}

				node.setBranchName(null);
			}

			// keep track of old stored labels
			if (branchNamesByCommitNameFromGitInfoIndex.containsKey(node.getName())) {
				// Index labels are added without the inclusion check.
				nodeToPossibleBranches.add(node, branchNamesByCommitNameFromGitInfoIndex.get(node.getName()));
			}

			extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(node, nodeToPossibleBranches,
					branchNameFrequency);
		}
	}

	/**
	 * Returns true if the given branch name should not be ignored. We sometimes ignore branches someone uses for
	 * sandboxes etc.
	 */
	private boolean isBranchNameIncluded(String branchName) {
		return isBranchIncluded.test(branchName);
	}

	/**
	 * Returns true if the branch name of this node is of interest, otherwise it should be ignored and recalculated by
	 * the algorithm, to support usage scenarios like sandbox branches that should never show up in the CI build view.
	 */
	private boolean isBranchNameIncluded(CommitGraphNode node) {
		return isBranchNameIncluded(node.getBranchName());
	}

	private void extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(CommitGraphNode node,
			SetMap<CommitGraphNode, String> nodeToPossibleBranches, CounterSet<String> branchNameFrequency) {
		Pair<Optional<String>, Optional<String>> firstAndSecondParentBranchNames = MergeMessageParser
				.tryToExtractParentsFromMergeMessage(node, this);

		if (firstAndSecondParentBranchNames.getFirst().isPresent()) {
			String firstParent = firstAndSecondParentBranchNames.getFirst().get();
			if (isBranchNameIncluded(firstParent)) {
				branchNameFrequency.inc(firstParent);
				nodeToPossibleBranches.add(node, firstParent);
				if (node.getFirstParent() != null) {
					// first parent is part of the same branch as the current node, since it
					// must have the same branch as the merge result.
					nodeToPossibleBranches.add(node.getFirstParent(), firstParent);
				}
			}
		}

		if (firstAndSecondParentBranchNames.getSecond().isPresent()) {
			String secondParent = firstAndSecondParentBranchNames.getSecond().get();
			if (isBranchNameIncluded(secondParent)) {
				branchNameFrequency.inc(secondParent);

				// all parents except the first one come from the merged branch
				UnmodifiableList<CommitGraphNode> parents = node.getParents();
				// Index 0 is the first parent, so only parents from 1 on are the merged side; a
				// non-merge commit adds nothing.
				for (int i = 1; i < parents.size(); i++) {
					nodeToPossibleBranches.add(parents.get(i), secondParent);
				}
			}
		}
	}

	/**
	 * Labels the most probable path from one of the possible starting nodes with the given branch name.
	 * <p>
	 * We use a simple scoring mechanism for determining the "best" path: a DFS through the history computes a weight
	 * for each node. Commits already labeled with a branch are not entered.
	 */
	private void labelBestPath(Collection<CommitGraphNode> possibleStartNodes, String branchName,
			SetMap<CommitGraphNode, String> nodeToPossibleBranches) {

		Map<CommitGraphNode, Integer> nodeToWeight = new IdentityHashMap<>();
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		// Weights are computed only for unlabeled nodes reachable from the start nodes, since
		// labeled parents are never pushed.
		nodesToProcess.addAll(possibleStartNodes);

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode nextNode = nodesToProcess.pop();
			// A node reached by several paths is weighed only once.
			if (nodeToWeight.containsKey(nextNode)) {
				continue;
			}

			// all unlabeled parents must be weighted before the node itself
			boolean repushed = false;

			for (CommitGraphNode parent : nextNode.getParents()) {
				if (parent.hasBranchNameSet() || nodeToWeight.containsKey(parent)) {
					continue;
				}

				if (!repushed) {
					// The node goes back under its parents, so it is popped again only after all
					// unlabeled parents have a weight.
					nodesToProcess.push(nextNode);
					repushed = true;
				}

				nodesToProcess.push(parent);
			}

			if (!repushed) {
				// Reached only once every unlabeled parent has a weight, which
				// determineAndStoreBestWeightPath relies on.
				determineAndStoreBestWeightPath(nextNode, branchName,
						nodeToPossibleBranches.getCollectionOrEmpty(nextNode), nodeToWeight);
			}
		}

		// so if we put the above in a recursive function, we could make this better by
		// giving our caller the information about the calculated weight
		CommitGraphNode startNode = possibleStartNodes.stream().max(Comparator.comparing(nodeToWeight::get)).get();

		// Requires at least one start node; an empty collection fails at get() above.
		labelBestPath(startNode, branchName, nodeToWeight);
	}

	/** Calculates and stores the "weight" of a path from a given node, for a specific branch name. */
	private void determineAndStoreBestWeightPath(CommitGraphNode node, String branchName, Set<String> possibleBranches,
			Map<CommitGraphNode, Integer> nodeToWeight) {
		// note that we ignore already branch-labeled parents as those can give us no
		// information about our branch. There can be 0 parents or all parents might be
		// labeled already, giving us 0.
		int bestParentWeight = node.getParents().stream().filter(n -> !n.hasBranchNameSet())
				.mapToInt(nodeToWeight::get).max().orElse(0);

		CommitGraphNode firstParent = node.getFirstParent();
		if (firstParent != null && !firstParent.hasBranchNameSet() && node.getParents().size() > 1) {
			// In a merge the first parent gets a bonus of 2, so with parent weights 5 and 6 the
			// first parent's 7 wins.
			bestParentWeight = Math.max(bestParentWeight, FIRST_PARENT_BONUS + nodeToWeight.get(firstParent));
		}

		int ownWeight = determineNodeWeight(node, branchName, possibleBranches);

		// A negative parent weight is not carried over; a path with weights 10, -20 gives the
		// child 10 + 0, not 10 - 20.
		int bestPathWeight = ownWeight + Math.max(0, bestParentWeight);
		nodeToWeight.put(node, bestPathWeight);
	}

	/**
	 * Calculates the weight of this node, maximizing the branch name match. As soon as the node matches the given branch
	 * name, we do not compare with other possible branch names.
	 */
	private int determineNodeWeight(CommitGraphNode startNode, String branchName, Set<String> possibleBranches) {
		// A matching stored label (20) outweighs a candidate from merge messages or old labels
		// (10); an unknown node gets 1, a node known for other branches -20.
		if (branchName.equals(branchNamesByCommitNameFromGitInfoIndex.get(startNode.getName()))) {
			return 20;
		}

		if (possibleBranches.contains(branchName)) {
			return 10;
		}

		if (possibleBranches.isEmpty()) {
			return 1;
		}

		return -20;
	}

	/**
	 * Labels the most probable path from a given start node, up to the node where another branch label was applied, i.e.
	 * those must have been looked up before.
	 */
	private static void labelBestPath(CommitGraphNode node, String branchName,
			Map<CommitGraphNode, Integer> nodeToWeight) {
		CommitGraphNode nodeToLabelNext = node;

		// Stops at the first already labeled node, so paths of branches labeled earlier are never
		// overwritten.
		while (!nodeToLabelNext.hasBranchNameSet()) {
			nodeToLabelNext.setBranchName(branchName);

			// the already set parents won't be included in this case, and they won't have an
			// entry in nodeToWeight
			Optional<CommitGraphNode> bestWeightParent = nodeToLabelNext.getParents().stream()
					.filter(parent -> !parent.hasBranchNameSet()).max(Comparator.comparingInt(nodeToWeight::get));

			// if the best parent weight is 0, this branch is probably new
			if (!bestWeightParent.isPresent() || nodeToWeight.get(bestWeightParent.get()) <= 0) {
				return;
			}

			// Reached only when an unlabeled parent exists; a labeled first parent simply falls
			// through to the best parent.
			if (!nodeToLabelNext.getFirstParent().hasBranchNameSet() && FIRST_PARENT_BONUS
					+ nodeToWeight.get(nodeToLabelNext.getFirstParent()) >= nodeToWeight.get(bestWeightParent.get())) {

				nodeToLabelNext = nodeToLabelNext.getFirstParent();
			} else {
				nodeToLabelNext = bestWeightParent.get();
			}
		}
	}

	/**
	 * Updates the underlying git-graph index with the new branch label information, so we don't need to recalculate
	 * everything next time. The underlying storage is partially shared with this class.
	 */
	private void storeLabelsInGitIndex() {
		// Stale entries are dropped; afterwards the map holds exactly the labels now set on nodes.
		this.branchNamesByCommitNameFromGitInfoIndex.clear();
		this.nodesByName.values().stream().filter(CommitGraphNode::hasBranchNameSet).forEach(
				node -> this.branchNamesByCommitNameFromGitInfoIndex.put(node.getName(), node.getBranchName()));
	}

	@Override
	public String lookupBranchName(String branchName) {
		int slashIndex = branchName.indexOf('/');
		if (slashIndex < 0) {
			return branchName;
		}
		String prefix = branchName.substring(0, slashIndex);
		if (STRIPPED_PREFIXES.contains(prefix)) {
			// Prefixes are stripped repeatedly, so "remotes/origin/feature" becomes "feature";
			// other prefixes, like "feature/x", stay intact.
			return lookupBranchName(branchName.substring(slashIndex + 1));
		}
		return branchName;
	}
}
