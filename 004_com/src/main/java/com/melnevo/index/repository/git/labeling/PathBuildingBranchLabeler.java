package com.melnevo.index.repository.git.labeling;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitMainRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableIterator;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;

/**
 * Default branch labeler implementation which labels commits in a first step by
 * trying to extract branch names from merge messages and by evaluating which
 * branch had its head label. The remaining commits are hereafter labeled by
 * estimating best paths between these labeled commits.
 */
public class PathBuildingBranchLabeler implements IBranchLabeler {

	/** These prefixes should be stripped from branch names. */
	private static final Set<String> STRIPPED_PREFIXES = CollectionUtils.asHashSet("origin", "upstream", "remotes");

	/** Git ref start */
	private static final String GIT_REF = "refs/";

	/** Git branch ref start */
	private static final String GIT_REF_HEADS = GIT_REF + "heads/";

	/** Git remote branch ref start */
	private static final String GIT_REF_REMOTES = GIT_REF + "remotes/";

	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitNameFromGitInfoIndex,
			Map<String, CommitGraphNode> nodesByName, String defaultBranchName, Predicate<String> isBranchIncluded,
			GitMainRepository repository) {
		this.branchNamesByCommitNameFromGitInfoIndex = branchNamesByCommitNameFromGitInfoIndex;
		this.nodesByName = nodesByName;
		this.defaultBranchName = defaultBranchName;
		this.isBranchIncluded = isBranchIncluded;
		this.repository = repository;
	}

	/**
	 * Branch names by commit name as known from the git info index. Receives the
	 * new labels after labeling.
	 */
	private Map<String, String> branchNamesByCommitNameFromGitInfoIndex;

	/** Commit graph nodes by commit name */
	private Map<String, CommitGraphNode> nodesByName;

	/** Branch name -> head commit name pairs */
	private PairList<String, String> branchesWithHeadCommit;
	private String defaultBranchName;
	private Predicate<String> isBranchIncluded;
	private final GitMainRepository repository;

	@Override
	public void setBranchLabelsForCommits() throws RepositoryException {
		SetMap<CommitGraphNode, String> nodeToPossibleBranches = createEmptyNodeToPossibleBranchesMap();
		CounterSet<String> branchNameFrequency = new CounterSet<>();
		fillPossibleBranchNamesAndBranchFrequency(nodeToPossibleBranches, branchNameFrequency);
		// Heads are sorted using the frequencies gathered in the step before, so the order of
		// these calls matters.
		branchesWithHeadCommit = extractBranchesWithHeadCommit(branchNameFrequency);
		doSetBranchLabelsForCommits(nodeToPossibleBranches, branchNameFrequency);
	}

	/**
	 * Allows test to perform branch labeling for commit graphs without actual git
	 * repository and without actual branches.
	 */
	@VisibleForTesting
	void forTestOnlySetBranchLabelsForCommits(PairList<String, String> branchesWithHeadCommit) {
		SetMap<CommitGraphNode, String> nodeToPossibleBranches = createEmptyNodeToPossibleBranchesMap();
		CounterSet<String> branchNameFrequency = new CounterSet<>();
		fillPossibleBranchNamesAndBranchFrequency(nodeToPossibleBranches, branchNameFrequency);
		// Uses the given head pairs instead of reading refs from the repository.
		this.branchesWithHeadCommit = branchesWithHeadCommit;
		doSetBranchLabelsForCommits(nodeToPossibleBranches, branchNameFrequency);
	}

	private void doSetBranchLabelsForCommits(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {
		labelBranchesWithHeadCommit(nodeToPossibleBranches, branchNameFrequency);
		labelUnknownNodesByBranchFrequency(nodeToPossibleBranches, branchNameFrequency);
		storeLabelsInGitIndex();
	}

	private void labelBranchesWithHeadCommit(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {
		// Branches are ordered by descending frequency, and by name when the counts tie, so that
		// more common branches claim shared ancestors first and the result is deterministic.
		Comparator<Pair<String, String>> compareByBranchFrequency = Comparator
				.<Pair<String, String>, Integer> comparing(pair -> branchNameFrequency.getValue(pair.getFirst()))
				.reversed()
				.thenComparing(pair -> pair.getFirst());
		branchesWithHeadCommit.stream()
				.sorted(compareByBranchFrequency)
				.forEach(pair -> labelBestPath(
						Collections.singleton(nodesByName.get(pair.getSecond())),
						pair.getFirst(),
						nodeToPossibleBranches));
	}

	private void labelUnknownNodesByBranchFrequency(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {
		SetMap<String, CommitGraphNode> startNodesByBranch = nodeToPossibleBranches.invert();
		// Branches that have a head ref were labeled from that head already, so only the remaining
		// candidate-only branches start from their candidate nodes.
		branchesWithHeadCommit.forEach((branch, commit) -> startNodesByBranch.removeCollection(branch));
		startNodesByBranch.getKeys().stream()
				.sorted(Comparator.<String, Integer> comparing(branchNameFrequency::getValue)
						.reversed()
						.thenComparing((x) -> x))
				.forEach(branch -> labelBestPath(startNodesByBranch.getCollection(branch), branch,
						nodeToPossibleBranches));
	}

	private void fillPossibleBranchNamesAndBranchFrequency(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {
		// Seeds the default branch with a large count so it sorts ahead of any branch seen in
		// merge messages, and its head path is labeled first.
		branchNameFrequency.inc(defaultBranchName, 1000000);

		for (CommitGraphNode node : nodesByName.values()) {
			if (node.hasBranchNameSet()) {
				if (isBranchNameIncluded(node)) {
					nodeToPossibleBranches.add(node, node.getBranchName());
				}
				// Old labels are moved into the candidate set and then cleared, because
				// labelBestPath stops at any node that already has a branch name.
				node.setBranchName(null);
			}

			if (branchNamesByCommitNameFromGitInfoIndex.containsKey(node.getName())) {
				nodeToPossibleBranches.add(node, branchNamesByCommitNameFromGitInfoIndex.get(node.getName()));
			}

			extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(node, nodeToPossibleBranches,
					branchNameFrequency);
		}
	}

	private boolean isBranchNameIncluded(String branchName) {
		return isBranchIncluded.test(branchName);
	}

	private boolean isBranchNameIncluded(CommitGraphNode node) {
		return isBranchNameIncluded(node.getBranchName());
	}

	private void extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(CommitGraphNode node,
			SetMap<CommitGraphNode, String> nodeToPossibleBranches, CounterSet<String> branchNameFrequency) {
		Pair<Optional<String>, Optional<String>> firstAndSecondParentBranchNames = MergeMessageParser
				.tryToExtractParentsFromMergeMessage(node, this);
		// if we found a branch name for the first parent, it is almost
		// certain that this is the branch this commit resides on
		if (firstAndSecondParentBranchNames.getFirst().isPresent()) {
			String firstParent = firstAndSecondParentBranchNames.getFirst().get();
			if (isBranchNameIncluded(firstParent)) {
				branchNameFrequency.inc(firstParent);
				nodeToPossibleBranches.add(node, firstParent);
				if (node.getFirstParent() != null) {
					// The merge commit and its first parent both get the first-parent branch as a
					// candidate.
					nodeToPossibleBranches.add(node.getFirstParent(), firstParent);
				}
			}
		}
		// if we found a branch name for the second parent, it is unclear
		// what this will mean; still this will be a pretty confident
		// guess for the branches of all commits on the second parent path
		// until the common ancestor of both parents.
		if (firstAndSecondParentBranchNames.getSecond().isPresent()) {
			String secondParent = firstAndSecondParentBranchNames.getSecond().get();
			if (isBranchNameIncluded(secondParent)) {
				branchNameFrequency.inc(secondParent);
				UnmodifiableList<CommitGraphNode> parents = node.getParents();
				// Every parent from index 1 onward gets the second-parent name. This covers
				// octopus merges as well.
				for (int i = 1; i < parents.size(); i++) {
					nodeToPossibleBranches.add(parents.get(i), secondParent);
				}
			}
		}
	}

	/**
	 * Go through all possible start nodes and assign labels.
	 */
	private void labelBestPath(Collection<CommitGraphNode> possibleStartNodes, String branchName,
			SetMap<CommitGraphNode, String> nodeToPossibleBranches) {
		// Identity maps are used because distinct nodes may compare equal.
		Map<CommitGraphNode, Integer> nodeToWeight = new IdentityHashMap<>();
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();

		// push all start nodes to the stack in order to process them
		nodesToProcess.addAll(possibleStartNodes);

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode nextNode = nodesToProcess.pop();
			// A node can be pushed several times, both as a parent and as a repushed child, and
			// only the first completed visit counts.
			if (nodeToWeight.containsKey(nextNode)) {
				continue;
			}

			boolean repushed = false;
			for (CommitGraphNode parent : nextNode.getParents()) {
				if (parent.hasBranchNameSet()) {
					continue;
				}
				if (nodeToWeight.containsKey(parent)) {
					continue;
				}
				// if we haven't labelled the parent, we want to do
				// that before labeling our own node. However, we want
				// to figure out our own weight as well. Therefore
				// push ourselves (again) to the stack.
				if (!repushed) {
					// The node is pushed back below its parents so it is popped again after them,
					// which gives an iterative post-order without recursion.
					nodesToProcess.push(nextNode);
					repushed = true;
				}
				nodesToProcess.push(parent);
			}

			if (!repushed) {
				determineAndStoreBestWeightPath(nextNode, branchName,
						nodeToPossibleBranches.getCollectionOrEmpty(nextNode), nodeToWeight);
			}
		}

		// pick the node with biggest weight
		CommitGraphNode startNode = possibleStartNodes.stream()
				.max(Comparator.comparing(nodeToWeight::get))
				.get();

		labelBestPath(startNode, branchName, nodeToWeight);
	}

	/** Defines the path weighting bonus for first parent paths */
	private static final int FIRST_PARENT_BONUS = 2;

	/**
	 * Determines and stores the best weight path on which the own position
	 * lies.
	 *
	 * @param nodeToWeight
	 *            out-parameter
	 */
	private void determineAndStoreBestWeightPath(CommitGraphNode node, String branchName,
			Set<String> possibleBranches, Map<CommitGraphNode, Integer> nodeToWeight) {
		// Parents that already carry a label are skipped. All other parents have been weighed
		// before this call, because labelBestPath repushes a node until its unlabeled parents are
		// done.
		int bestParentWeight = node.getParents().stream()
				.filter(n -> !n.hasBranchNameSet())
				.mapToInt(nodeToWeight::get)
				.max()
				.orElse(0);
		CommitGraphNode firstParent = node.getFirstParent();
		// The bonus applies only to merges. For a single-parent commit the first parent is the
		// only parent, and the plain max already covers it.
		if (firstParent != null && !firstParent.hasBranchNameSet() && node.getParents().size() > 1) {
			bestParentWeight = Math.max(
					bestParentWeight,
					FIRST_PARENT_BONUS + nodeToWeight.get(firstParent));
		}
		int ownWeight = determineNodeWeight(node, branchName, possibleBranches);

		// A negative best parent weight is clamped to zero, so a bad ancestry cannot pull a commit
		// below its own weight. For example, own 10 with parent -20 gives 10, not -10.
		int bestPathWeight = ownWeight + Math.max(0, bestParentWeight);

		nodeToWeight.put(node, bestPathWeight);
	}

	/**
	 * Returns a weight for the given node/branch combination. The weight gets
	 * higher the more commit potentially related to the given branch name.
	 * 
	 * @param possibleBranches
	 *            The list of branch names we think this commit may be associated to
	 *            at this point in time. Guessing here means that on paths between
	 *            commits we add the possible branch names until they reach some
	 *            node where we post a "definitive" branch name.
	 */
	private int determineNodeWeight(CommitGraphNode startNode, String branchName, Set<String> possibleBranches) {
		// An exact match with the earlier stored label outweighs a guess from messages or refs (20
		// over 10). A commit with no candidates gets 1, and one that names only other branches
		// gets -20.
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
	 * Labels the best path for the given start node.
	 *
	 * @param nodeToWeight
	 *            must have been completely filled for all nodes of interest.
	 */
	private static void labelBestPath(CommitGraphNode node, String branchName,
			Map<CommitGraphNode, Integer> nodeToWeight) {
		CommitGraphNode nodeToLabelNext = node;
		while (true) {
			if (nodeToLabelNext.hasBranchNameSet()) {
				break;
			}

			// as we may not have written the branch labels for the nodes in the
			// currently processed branch, we need to figure out here
			// which nodes actually need them.
			nodeToLabelNext.setBranchName(branchName);

			// Now find the next best path through the DAG by examining
			// the weights.
			Optional<CommitGraphNode> bestWeightParent = nodeToLabelNext.getParents().stream()
					.filter(parent -> !parent.hasBranchNameSet())
					.max(Comparator.comparingInt(nodeToWeight::get));
			// A best parent with weight zero or less means every path below scores as foreign, so
			// labeling stops here instead of following it.
			if (!bestWeightParent.isPresent()
					|| nodeToWeight.get(bestWeightParent.get()) <= 0) {
				// we only want to traverse to the best parent if it
				// has actual weight. Otherwise we are probably
				// going down the wrong branch again and again.
				return;
			}

			// now determine whether we should continue the first
			// parent path or switch already
			if (!nodeToLabelNext.getFirstParent().hasBranchNameSet()
					&& FIRST_PARENT_BONUS + nodeToWeight.get(nodeToLabelNext.getFirstParent()) >= nodeToWeight
							.get(bestWeightParent.get())) {
				nodeToLabelNext = nodeToLabelNext.getFirstParent();
			} else {
				nodeToLabelNext = bestWeightParent.get();
			}
		}
	}

	/**
	 * For test only. This is actually done as part of labeling branches but can be
	 * done independent from that as well.
	 */
	public PairList<String, String> extractBranchesWithHeadCommit() throws RepositoryException {
		CounterSet<String> branchNameFrequency = new CounterSet<>();
		fillPossibleBranchNamesAndBranchFrequency(createEmptyNodeToPossibleBranchesMap(), branchNameFrequency);
		return extractBranchesWithHeadCommit(branchNameFrequency);
	}

	/** Creates a new map that uses identity based setMaps to avoid issue with equal but distinct nodes */
	private static SetMap<CommitGraphNode, String> createEmptyNodeToPossibleBranchesMap() {
		SetMap<CommitGraphNode, String> nodeToPossibleBranches =
				new SetMap<CommitGraphNode, String>() {
					@Override
					protected Map<CommitGraphNode, Set<String>> createUnderlyingMap() {
						return new IdentityHashMap<>();
					}
				};
		return nodeToPossibleBranches;
	}

	private PairList<String, String> extractBranchesWithHeadCommit(CounterSet<String> branchNameFrequency)
			throws RepositoryException {
		Set<String> usedHeadCommits = new HashSet<>();
		PairList<String, String> branchesWithHeadCommit = new PairList<>();
		Ref branch;
		List<Ref> branches = CollectionUtils.filter(repository.getAllBranches(), branch1 -> !branch1.isSymbolic());

		// This order decides which ref survives for a duplicated head commit.
		branches.sort(createBranchComparator(branchNameFrequency));

		String referencedCommitName;
		// The head commit is added to usedHeadCommits after each iteration, whether or not the
		// branch was skipped.
		for (Iterator<Ref> iterator = branches.iterator(); iterator.hasNext(); usedHeadCommits
				.add(referencedCommitName)) {
			branch = iterator.next();
			referencedCommitName = branch.getTarget().getObjectId().getName();

			// Peels repeatedly until there is no peeled id or the id stops changing, which
			// resolves tags that point at further tags.
			while (true) {
				branch = repository.getRepository().peel(branch);
				if (branch.getPeeledObjectId() == null) {
					break;
				}

				String newName = branch.getPeeledObjectId().getName();
				if (newName.equals(referencedCommitName)) {
					break;
				}
				referencedCommitName = newName;
			}

			// When several refs point at the same commit, only the first in comparator order is
			// kept, which is the most frequent branch name, or the alphabetically first on a tie.
			if (usedHeadCommits.contains(referencedCommitName)) {
				LogManager.getLogger()
						.debug("Branch '" + branch + "' references the same commit (" + referencedCommitName
								+ ") as one that is already known. Skipping...");
			} else {
				branchesWithHeadCommit.add(determineBranchName(branch), referencedCommitName);
			}
		}

		return branchesWithHeadCommit;
	}

	private static Comparator<? super Ref> createBranchComparator(CounterSet<String> branchNameFrequency) {
		return (ref1, ref2) -> {
			String branch1 = determineBranchName(ref1);
			Integer frequency1 = branchNameFrequency.getValue(branch1);
			String branch2 = determineBranchName(ref2);
			Integer frequency2 = branchNameFrequency.getValue(branch2);
			if (!frequency1.equals(frequency2)) {
				return Integer.compare(frequency2, frequency1);
			}
			return branch1.compareTo(branch2);
		};
	}

	/**
	 * Strip git prefixes for label to get simpler names. Otherwise we sometimes have
	 * refs/heads/bla on one branch and origin/bla on another and so on. This makes
	 * the labels better readable.
	 */
	private static String determineBranchName(Ref branch) {
		String name = branch.getName();
		if (name.startsWith(GIT_REF_HEADS)) {
			return StringUtils.stripPrefix(name, GIT_REF_HEADS);
		} else if (name.startsWith(GIT_REF_REMOTES)) {
			// Only "refs/" is stripped, so a remote keeps its remote prefix, as in
			// "remotes/origin/x".
			return StringUtils.stripPrefix(name, GIT_REF);
		} else {
			// Other refs, such as tags, keep only the segment after the last slash.
			return StringUtils.getLastPart(branch.getName(), '/');
		}
	}

	/**
	 * Store the branch labels such that they will be written in the commit-infos.
	 */
	private void storeLabelsInGitIndex() {
		// The incoming map is cleared and refilled with the new labels, so it becomes the result
		// of this run.
		branchNamesByCommitNameFromGitInfoIndex.clear();
		nodesByName.values().stream()
				.filter(CommitGraphNode::hasBranchNameSet)
				.forEach(node -> {
					String previousName = branchNamesByCommitNameFromGitInfoIndex.put(
							node.getName(), node.getBranchName());
				});
	}

	@Override
	public String lookupBranchName(String branchName) {
		int slashIndex = branchName.indexOf('/');
		if (slashIndex >= 0) {
			String prefix = branchName.substring(0, slashIndex);
			if (STRIPPED_PREFIXES.contains(prefix)) {
				// Recurses so that stacked prefixes are all removed. For example,
				// "remotes/origin/main" becomes "main", while "feature/x" is returned unchanged.
				return lookupBranchName(branchName.substring(slashIndex + 1));
			}
		}
		return branchName;
	}

}
