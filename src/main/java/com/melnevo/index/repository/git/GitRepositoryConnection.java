package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.BranchLabelerFactory;
import com.melnevo.index.repository.git.labeling.IBranchLabeler;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;

/**
 * Class for opening a connection to git repositories.
 */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	/** Prefix of all Git ref names. */
	private static final String GIT_REF = "refs/";

	/** REF name prefix for heads. */
	private static final String GIT_REF_HEADS = GIT_REF + "heads/";

	/** REF name prefix for remote heads. */
	private static final String GIT_REF_REMOTES = GIT_REF + "remotes/";

	/** Credentials provider implementation that supports Melnevo-specific remote connections */
	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	/**
	 * Index containing persisted ref mappings.
	 */
	private final GitRepositoryInfoIndex gitInfoIndex;

	/**
	 * Beginning of time frame according to specification of category (Date or
	 * Revision).
	 */
	protected final long startTimestamp;

	/**
	 * End of time frame according to specification of category (Date or
	 * Revision).
	 */
	protected final long endTimestamp;

	/**
	 * The Melnevo project id that this repository is associated to.
	 */
	private final String projectId;

	/**
	 * Standard working directory where the repository should be cloned into.
	 */
	private final String workingDirectory;

	/**
	 * Main repository.
	 */
	protected final GitMainRepository repository;

	/**
	 * Determines whether the submodules of the configured Git repository are included.
	 */
	private final boolean includeSubModules;

	/**
	 * How deep should we recurse on submodules (if existent).
	 */
	private final int subModuleRecursionDepth;

	/** The revision that the local Git clone is synchronized to. */
	private String lastSynchronizedRevision = null;

	/** Local copy of the logger so we don't have to pass it as parameter to every helper function. */
	protected final ILogger logger;

	public GitRepositoryConnection(String repositoryType, String repositoryName,
			IncludeExcludeAntPatternSupport codePatternSupport, String beginTime, String endTime,
			boolean doesCategorizeByBranch, IncludeExcludeRegexSupport branchPatternSupport, URI repositoryPath,
			String username, String password, String workingDirectory, String projectId,
			GitRepositoryInfoIndex gitInfoIndex, boolean includeSubModules, int subModuleRecursionDepth,
			Optional<GitPrivateKeyOption> privateKey, ILogger logger) throws RepositoryException {
		super(repositoryType, repositoryName, codePatternSupport, beginTime, endTime, doesCategorizeByBranch,
				branchPatternSupport);

		credentials = GitUtils.createCredentialsProvider(username, password,
				privateKey.map(key -> key.privateKey).orElse(null));

		this.logger = logger;
		this.gitInfoIndex = gitInfoIndex;
		this.projectId = projectId;
		this.includeSubModules = includeSubModules;
		this.subModuleRecursionDepth = subModuleRecursionDepth;

		this.workingDirectory = computeWorkingDirectory(workingDirectory);

		// The main repository receives this connection while the constructor is still running. The
		// timestamp fields below have not been set yet at that point.
		repository = new GitMainRepository(this, repositoryPath);

		// Defaults of 1 and Long.MAX_VALUE leave the range effectively open when no time bounds
		// are configured.
		startTimestamp = getTimestampForDateOrRevision(beginTime, 1);
		endTimestamp = getTimestampForEndDateOrRevision(endTime, Long.MAX_VALUE);
	}

	/** Returns whether submodules are included. */
	public boolean includeSubModules() {
		return includeSubModules;
	}

	/** Returns the id of the project. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the working directory (which holds the clones). */
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public GitUtils.MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	Repository getRepository() {
		return repository.getRepository();
	}

	public GitMainRepository getMainRepository() {
		return repository;
	}

	/**
	 * Return start timestamp.
	 */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	public ILogger getLogger() {
		return logger;
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		synchronizeIfNecessary(revision);

		return repository.convertRevisionToTimestamp(revision);
	}

	/**
	 * Compute the path to the working directory.
	 */
	private static String computeWorkingDirectory(String configuredWorkingDirectory) {
		// A null or empty configured directory falls back to the workspace directory.
		if (StringUtils.isEmpty(configuredWorkingDirectory)) {
			return FileSystemUtils.getWorkspaceDir().getAbsolutePath();
		}
		return configuredWorkingDirectory;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	/** {@inheritDoc} */
	@Override
	public boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		doSynchronize();
		try {
			// get the branch names by commit name from the git info store
			Map<String, String> branchByCommitFromGitInfoIndex = gitInfoIndex.getBranchNamesByCommitName();
			// Both names point to the same map until the branch above may replace one of them, so
			// the persisted map stays the one that is mutated and saved.
			Map<String, String> knownBranchNamesByCommitName = branchByCommitFromGitInfoIndex;

			// An empty map of latest revisions means the commit tree is being built from scratch.
			// Stored labels then do not seed the graph. The labeller still receives the stored map
			// and may write into it.
			if (commitTree.getLatestContainedRevisionByBranch().isEmpty()) {
				// If we start from scratch, clear the commit -> branch name mapping, because the branches might
				// have changed?
				knownBranchNamesByCommitName = new HashMap<>();
			}
			PairList<String, String> branchesWithHeadCommit = extractBranchesWithHeadCommit();
			// Branch heads are read before the graph is built, and both come from the state of the
			// synchronize call at the start of this method.
			Map<String, CommitGraphNode> nodesByName = buildCommitGraph(knownBranchNamesByCommitName);


			Predicate<String> isBranchIncluded = branchName -> isBranchNameIncludedOrDefaultBranch(branchName);

			// label the commits with matching branch names
			IBranchLabeler labeller = BranchLabelerFactory.createBranchLabeler(branchByCommitFromGitInfoIndex,
					nodesByName, branchesWithHeadCommit, defaultBranchName, isBranchIncluded);
			labeller.setBranchLabelsForCommits();
			processLabeledNodes(nodesByName);

			// Remove all commits, for which we could not detect a branch name in order to get the same branch names in x-scale.
			// This can happen in two cases:
			// - The commit is in between two commits where we applied the BranchCommitLabeler and could not detect it there.
			//   This can happen for example when the same branch was checked out two times. Then for both heads we would
			//   label the commits on the path to the root until we see a label from the other head, however, the latest commits
			//   from the other branch would not get this label, as we stop once we see this commit
			// - If it is a head commit

			removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchByCommitFromGitInfoIndex);

			// Adds entries to the persisted map for every commit it labels, so it must come before
			// the map is persisted.
			labelCommitsWithAnonymousBranchNames(nodesByName, branchByCommitFromGitInfoIndex);

			gitInfoIndex.persistBranchNamesByCommitName(branchByCommitFromGitInfoIndex);

			// Filtering happens after persisting, so commits on excluded branches or outside the
			// time range still keep their stored branch labels.
			filterGitTree(nodesByName);

			// Throws before any node is inserted, so the commit tree is never partly updated when
			// a rollback is required.
			Set<String> existingCommits = checkIfRollbackNeededAndGetExistingCommits(commitTree, nodesByName);

			insertNewNodesIntoCommitTree(commitTree, nodesByName, existingCommits);

			if (includeSubModules) {
				// Submodules are only synchronized for commits that survived filtering.
				repository.initAndSynchronizeSubModules(nodesByName.keySet(), subModuleRecursionDepth);
			}
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
		return true;
	}

	/**
	 * Hook for processing the commit graph nodes after the branch labels were set. Other mechanisms to generate the
	 * branch names from Git are possible - see {@link IBranchLabeler}.
	 */
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName) throws RepositoryException, StorageException {
		// Does nothing by default, override.
	}

	/**
	 * Returns the list of refspecs to fetch from the remote repository.
	 */
	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		// An empty set leaves the choice of what to fetch to the repository's synchronize call.
		return Collections.<RefSpec>emptySet();
	}

	/**
	 * Builds up the commit graph and returns a map from commit names to the respective commit graph node.
	 */
	private Map<String, CommitGraphNode> buildCommitGraph(Map<String, String> branchNamesByCommitName)
			throws RepositoryException {
		Iterable<RevCommit> allCommits = repository.getAllCommits();
		Map<String, CommitGraphNode> nodesByName = new HashMap<>();

		for (RevCommit commit : allCommits) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			nodesByName.put(commit.getName(), node);
		}

		// Resolves nodes in sorted order; this relies on the ordering defined by CommitGraphNode.
		for (CommitGraphNode node : CollectionUtils.sort(nodesByName.values())) {
			node.resolve(nodesByName, branchNamesByCommitName);
		}

		return nodesByName;
	}

	/**
	 * Gets the number of batches we should split the refs into. The batches will be processed one after the other, in
	 * order to distribute the system load.
	 */
	protected int getNumberOfRefBatches() {
		// With a single batch, all refs are handled together.
		return 1;
	}

	/**
	 * Removes all commits from the graph from which no uppermost node has a branch name set.
	 */
	private void removeAllHeadCommitsAndParentsWithoutBranchName(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		List<CommitGraphNode> headNodes = CollectionUtils.filter(nodesByName.values(),
				node -> node.isHead());
		// The walk starts at the heads and follows parents while nodes have no branch name. It
		// stops at the first labeled ancestor, so labeled history below it is kept.
		filterNodes(headNodes, nodesByName, node -> !node.hasBranchNameSet(), node -> node.getParents(),
				node -> branchNamesByCommitName.remove(node.getName()));
	}

	/** {@inheritDoc} */
	@Override
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		commitTree.setLiveBranchNames(CollectionUtils.filter(extractBranchesWithHeadCommit().extractFirstList(),
				this::isBranchNameIncludedOrDefaultBranch));
	}

	/**
	 * Extracts a list of all branch-name-->head commit from the git repository
	 *
	 * @throws RepositoryException
	 */
	public PairList<String, String> extractBranchesWithHeadCommit() throws RepositoryException {
		Set<String> usedHeadCommits = new HashSet<>();
		PairList<String, String> branchesWithHeadCommit = new PairList<>();
		// "Sorting" branch list on retrieval in order to ensure stable dependency traversal.
		List<Ref> refs = repository.getAllBranches();
		// The sort must happen before duplicates are skipped below, because the order decides
		// which branch name owns a shared head commit.
		refs.sort((ref1, ref2) -> compareBranchNames(determineBranchName(ref1), determineBranchName(ref2)));
		for (Ref branch : refs) {
			if (branch.isSymbolic()) {
				continue;
			}
			String referencedCommitName = branch.getTarget().getObjectId().getName();

			// unpeel tag refs and both annotated & unannotated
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

			// Branches are processed in sorted order with the default branch first, so when
			// several refs share a head commit, the earliest one in that order keeps it. The later
			// refs are dropped from the result.
			if (usedHeadCommits.contains(referencedCommitName)) {
				getLogger().debug("Branch '" + branch + "' references the same commit (" + referencedCommitName
						+ ") as one that is already known. Skipping...");
			} else {
				branchesWithHeadCommit.add(determineBranchName(branch), referencedCommitName);
				usedHeadCommits.add(referencedCommitName);
			}

		}

		return branchesWithHeadCommit;
	}

	/**
	 * Gets the correct branch name for this ref.
	 *
	 * @see #GIT_REF_HEADS
	 * @see #GIT_REF_REMOTES
	 */
	private static String determineBranchName(Ref branch) {
		String name = branch.getName();
		// Local heads drop their prefix completely, for example refs/heads/main becomes main.
		// Remote refs keep the remote name, for example refs/remotes/origin/main becomes
		// remotes/origin/main.
		if (name.startsWith(GIT_REF_HEADS)) {
			return StringUtils.stripPrefix(name, GIT_REF_HEADS);
		}
		if (name.startsWith(GIT_REF_REMOTES)) {
			return StringUtils.stripPrefix(name, GIT_REF);
		}
		// Any other ref falls back to the text after the last slash, for example refs/tags/v1
		// becomes v1.
		return StringUtils.getLastPart(branch.getName(), '/');
	}

	/**
	 * Compare branches by putting the default branch first and using alphabetical order for all other branch names.
	 */
	private int compareBranchNames(String o1, String o2) {
		// We need to order the default branch first. This is important for the branch labelers, because this is the
		// 'main' branch and the history we take of other branches should be the shortest. It would be bad, if we would
		// start with a some other branch and label the complete history of the default branch with this, especially for
		// cases like a `git merge --squash`, which will make a single commits which is only child of branch where it
		// was created and the commit is the head of the default branch. However, a `git merge` would create a normal
		// merge commit with two parents, one from the default branch and the other from the 'other' branch, where it
		// was created. If we would traverse the complete default branch and label it with that other branch name, then
		// we end up with different branch names in x-scale, where the histories are flattened.
		if (defaultBranchName.equals(o1)) {
			return -1;
		}
		if (defaultBranchName.equals(o2)) {
			return 1;
		}
		return o1.compareTo(o2);
	}

	/**
	 * Label commits that are not on a branch. Will go from the head to the first commit of each unlabeled line of
	 * development, assigning each commit an anonymous branch name. The lines of development will be labeled in order of
	 * descending commit timestamp.
	 */
	private static void labelCommitsWithAnonymousBranchNames(Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		Set<String> existingBranchNames = new HashSet<>(
				CollectionUtils.map(nodesByName.values(), CommitGraphNode::getBranchName));
		List<CommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(),
				node1 -> node1.getBranchName() == null);

		// Newest commits come first, so the most recent unlabeled line of development receives the
		// lowest free anonymous number.
		Collections.sort(nodesWithoutBranch, Comparator.comparingLong(CommitGraphNode::getCommitTimestamp).reversed());

		int anonCounter = 1;
		for (CommitGraphNode node : nodesWithoutBranch) {
			// Some of the nodes were labeled by earlier iterations of this loop.
			if (node.getBranchName() != null) {
				continue;
			}

			String branchName = null;

			// Search for branch name that is not taken.
			while (branchName == null || existingBranchNames.contains(branchName)) {
				branchName = "_anonymous_" + (anonCounter++);
			}

			// Walk down first-parent hierarchy for that commit and add branch name.
			while (node != null && node.getBranchName() == null) {
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);

				node = node.getFirstParent();
			}
		}
	}

	/**
	 * This method does two things:
	 * <ul>
	 * <li>remove commits that are not on an included branch</li>
	 * <li>remove commits outside of the configured time range, starting at the roots and heads</li>
	 * </ul>
	 */
	private void filterGitTree(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		List<CommitGraphNode> rootNodes = new ArrayList<>();
		List<CommitGraphNode> headNodes = new ArrayList<>();

		// We use the knowledge gained from deep iteration to remove nodes from
		// the map that we want to analyze (i.e. remove successors that are in range
		// and are not allowed branches). For this, we need a top-sort.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values(), logger)) {
			// Kill all commits that are known to not be on a white-listed
			// branch.
			if (!isBranchNameIncludedOrDefaultBranch(node.getBranchName())) {
				node.remove();
				nodesByName.remove(node.getName());
				continue;
			}

			if (node.isHead()) {
				headNodes.add(node);
			}

			if (node.isRoot()) {
				rootNodes.add(node);
			}
		}

		// Remove root nodes that are before the start of the range, continuing with their successors.
		filterNodes(rootNodes, nodesByName,
				node -> node.getCommitTimestamp() < startTimestamp && node.isRoot(),
				node -> node.getSuccessors());

		// Remove head nodes that are not in range.
		filterNodes(headNodes, nodesByName, node -> node.getCommitTimestamp() > endTimestamp && node.isHead(),
				node -> node.getParents());

		// This list of heads was collected before the time filtering, so the default head can come
		// back even though it was filtered out.
		if (nodesByName.isEmpty()) {
			// Even if there are no commits to process, we still need to add the HEAD commit of the default branch
			// to the commit tree so that the Git revision gets stored. Other connectors do this, because they
			// store the revision first even if it does not contain any commit log entries.
			addDefaultBranchHead(headNodes, nodesByName);
		}
	}

	/** Adds the head node of the default branch to the commit graph. */
	private void addDefaultBranchHead(List<CommitGraphNode> headNodes, Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException {
		// The reduction yields an empty result when there is no default branch head. Two
		// candidates are merged into null, and Optional cannot hold null at that point, so a
		// duplicate default head ends in an exception instead of an arbitrary pick.
		Optional<CommitGraphNode> defaultBranchHeadNode = headNodes.stream()
				.filter(headNode -> headNode.getBranchName().equals(defaultBranchName))
				.collect(Collectors.reducing((a, b) -> {
					// make sure to fail when there are multiple HEAD commit on the default branch
					return null;
				}));
		CommitGraphNode node = defaultBranchHeadNode
				.orElseThrow(() -> new RepositoryException("Repository does not contain HEAD commit on default branch"));
		nodesByName.put(node.getName(), node);
	}

	/**
	 * Filters out nodes matching a given predicate by deep iteration.
	 *
	 * @param baseNodes         the list of nodes from which the deep traversal starts
	 * @param nodesByName       the map of nodes which will be manipulated (removed from)
	 * @param filterCondition   the predicate which filters out nodes, i.e. all matches get removed and the
	 *                            traversal continues at their adjacent nodes
	 * @param adjacentNodeSupplier   possible directions of the traversal, can be the parents or children methods of the
	 *                               commit nodes
	 */
	public void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName,
			Predicate<CommitGraphNode> filterCondition, Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier) {
		filterNodes(baseNodes, nodesByName, filterCondition, adjacentNodeSupplier, null);
	}

	public void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName,
                                   Predicate<CommitGraphNode> filterCondition,
                                   Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier, Consumer<CommitGraphNode> nodeAction) {
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(baseNodes);

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();
			// Nodes that do not match are left in place and their neighbours are not visited, so
			// traversal stops at the first kept node on each path. A node can be pushed more than
			// once; the predicates used here rely on removed nodes no longer matching.
			if (filterCondition.test(node)) {
				nodesToProcess.addAll(adjacentNodeSupplier.apply(node));

				// The node is removed from the graph after its neighbours are queued, so the
				// neighbour list is read while it is still intact.
				node.remove();
				if (nodeAction != null) {
					nodeAction.accept(node);
				}
				nodesByName.remove(node.getName());
			}
		}
	}

	/**
	 * Tries to reuse as much results from last run as possible allow incremental commit tree
	 * operation without the need to rollback repository state.
	 *
	 * @return the names of the commits already contained in the commit tree
	 * @throws RepositoryNeedsRollbackException
	 */
	private Set<String> checkIfRollbackNeededAndGetExistingCommits(ICommitTree commitTree,
																   Map<String, CommitGraphNode> nodesByName) throws RepositoryNeedsRollbackException {
		Map<String, Long> rollbackTo = new HashMap<>();
		Map<String, String> warningsByBranch = new HashMap<>();
		Set<String> existingCommits = new HashSet<>();

		for (ICommitTreeNode commitNode : commitTree.getAllNodes()) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);

			Pair<Boolean, String> isConsistentAndWarning = isConsistent(commitNode, nodesByName.get(commitName));
			if (!isConsistentAndWarning.getFirst()) {
				String branchName = commitNode.getRevision().getBranchName();

				// we can set the rollback revision for the branch just
				// before the first inconsistent commit
				rollbackTo.merge(branchName, commitNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);

				// Compares boxed Long values with ==, which tests identity, not numeric equality;
				// numeric equality is what this check is meant to test. Only the commit whose
				// adjusted timestamp minus one became the branch minimum should supply the
				// warning.
				if (rollbackTo.get(branchName) == commitNode.getAdjustedTimestamp().getAsLong() - 1) {
					// we will use the warning only for the branch with the
					// earliest inconsistent commit
					warningsByBranch.put(branchName, isConsistentAndWarning.getSecond());
				}
			}
		}

		if (!rollbackTo.isEmpty()) {
			StringBuffer builder = new StringBuffer(
					"Git structure was changed. Probably a force push/rebase has been done:");
			for (String warning : warningsByBranch.values()) {
				builder.append("\n").append(warning);
			}

			getLogger().warn(builder.toString());
			throw new RepositoryNeedsRollbackException(builder.toString(), rollbackTo);
		}

		return existingCommits;
	}

	/**
	 * Checks that commit tree node and git node are still structurally the
	 * same.
	 *
	 * @return isConsistent true if no rollback is necessary<br>
	 *         warningString indicating inconsistencies.
	 */
	private static Pair<Boolean, String> isConsistent(ICommitTreeNode commitNode, CommitGraphNode gitNode) {
		if (gitNode == null) {
			return Pair.createPair(false,
					"Encountered commit that is not present in the git repository any more: " + commitNode);
		}

		if (!commitNode.getRevision().getBranchName().equals(gitNode.getBranchName())) {
			return Pair.createPair(false,
					"Branch name inconsistent between commit tree and git: " + commitNode.toString()
							+ " Git: " + gitNode);
		}

		// Only the name and branch are compared for virtual nodes; their parents are not checked.
		if (gitNode.isVirtual()) {
			// Virtual nodes don't have any parents by definition, they can only be compared by name and branch
			return Pair.createPair(true, "");
		}

		List<String> commitParents = CollectionUtils.map(commitNode.getParentRevisions(),
				CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), CommitGraphNode::getName);

		// List equality also compares order, so a merge whose parents come in a different order
		// counts as inconsistent.
		boolean parentListsEqual = commitParents.equals(gitParents);
		String warning = "";
		if (!parentListsEqual) {
			warning = "Parent commits in commit tree do not match parents in git. Commit tree:"
					 + commitParents + " vs Git: " + gitParents;
		}
		return Pair.createPair(parentListsEqual, warning);
	}

	/**
	 * Add all nodes which are computed to be not part of the commit tree.
	 */
	private void insertNewNodesIntoCommitTree(ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName,
			Set<String> existingCommits) {
		// Topological order makes sure parents are added before children.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values(), logger)) {
			if (!existingCommits.contains(node.getName())) {
				List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
						parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName()));
				commitTree.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()), node.getCommitTimestamp(),
						parentRevisions, logger::warn);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();

		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp), commit.getAuthorIdent().getName(),
				commit.getFullMessage(), codePatternSupport, startTimestamp);

		repository.createChangeEntries(commit, repository.getCommit(parentRevision.getRevision()), changes,
				parentRevision.getBranchName(), "", subModuleRecursionDepth);

		return changes;
	}

	/**
	 * Determines the change type with which a diff entry should be added to the {@link RepositoryChangeSet}.
	 * Changes are skipped if neither the old nor the new mode is an included mode. If only the old mode is
	 * included, the change is a deletion; if only the new mode is included, the change is an addition.
	 */
	public Optional<DiffEntry.ChangeType> determineChangeType(DiffEntry diff) {
		// A submodule or symlink that turns into a regular file is reported as an addition, and
		// the reverse as a deletion. The index never sees a change to a non-file.
		if (!isIncludedMode(diff.getNewMode())) {
			if (!isIncludedMode(diff.getOldMode())) {
				// skip it, we have a "non-file" on both sides of the change
				return Optional.empty();
			} else {
				// not mode --> delete
				return Optional.of(DiffEntry.ChangeType.DELETE);
			}
		} else {
			if (!isIncludedMode(diff.getOldMode())) {
				// mode --> add
				return Optional.of(DiffEntry.ChangeType.ADD);
			}
			// This is an actual change.
			return Optional.of(diff.getChangeType());
		}
	}

	/**
	 * Predicate that checks whether a given file mode is included or ignored. Currently, only regular files are
	 * included.
	 */
	public boolean isIncludedMode(FileMode mode) {
		return isIncludedMode(mode.getBits());
	}

	/**
	 * Predicate that checks whether a given raw file mode is included or ignored. Currently, only regular files are
	 * included.
	 */
	public boolean isIncludedMode(int rawModeBits) {
		// Only the type bits are compared, so executable files count as regular files too.
		// Symlinks, gitlinks and trees are excluded.
		return (rawModeBits & FileMode.TYPE_MASK) == FileMode.TYPE_FILE;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return crawl(repository.getCommit(revision.getRevision()));
	}

	/**
	 * Pulls the latest changes from the remote repository if the given commit is not yet known locally.
	 */
	private void synchronizeIfNecessary(String revision) throws RepositoryException {
		// Skips the lookup when the same revision is asked for again in a row. A null revision
		// never triggers a fetch.
		if (revision == null || revision.equals(lastSynchronizedRevision)) {
			return;
		}

		// A fetch happens only when the commit is missing locally. Revisions that are already
		// present never contact the remote.
		if (!repository.getOptionalCommit(revision).isPresent()) {
			doSynchronize();
		}

		// We only remember the last synchronized revision so we do not load the same revision multiple times in a row,
		// but in the end we have to load an arbitrarily high number of revisions from the remote repository to ensure
		// all files are crawled properly, as they might be referenced by the successor of the last loaded revision.
		lastSynchronizedRevision = revision;
	}

	/**
	 * Pulls the latest changes from the remote repository.
	 */
	public void doSynchronize() throws RepositoryException {
		// The success hook runs only when synchronize reports true.
		if (repository.synchronize(getRefSpecs())) {
			onSynchronizeSuccessful();
		}
	}

	/**
	 * Called when the repository was synchronized successfully.
	 */
	protected void onSynchronizeSuccessful() throws RepositoryException {
		// does nothing in the base implementation
	}

	/**
	 * Internal method called by {@link #crawl(CommitTreeRevision)}.
	 */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, subModuleRecursionDepth);
	}

	/**
	 * Returns the content of a specific file in a specific revision.
	 */
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return repository.getContent(path, revision.getRevision(), subModuleRecursionDepth, getLogger()).orElseThrow(
				() -> new RepositoryException("File " + path + " not found for revision " + revision.getRevision()));
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());
		return new Pair<>(commit.getAuthorIdent().getName(), commit.getFullMessage());
	}
}
