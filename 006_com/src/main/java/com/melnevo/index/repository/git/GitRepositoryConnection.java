package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.GitBranchPrioritizer;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.XXHashUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.transport.RefSpec;

/**
 * {@link IRepositoryConnection} for Git repositories.
 */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Contains all the git specific parameters. All other parameters are in the
	 * {@link #parametersStep}
	 */
	protected GitRepositoryConnectorParameterStep gitParameters;

	/** {@link CredentialsProvider} for the repository */
	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	/**
	 * The minimum commit time. Commits older than that are not included in the
	 * {@link CommitTree}. This is determined from {@link #startDateOrRevision}.
	 */
	protected final long startTimestamp;

	/**
	 * The maximum commit time. Commits younger than that are excluded from the
	 * {@link CommitTree}. This is determined from {@link #endDateOrRevision} and
	 * used in combination with {@link #startTimestamp} for filtering commits.
	 */
	protected final long endTimestamp;

	/**
	 * The folder where we cache the complete repository so that we can diff commits
	 * and read files.
	 */
	private final Path cloneDirectory;

	/** The git repository. */
	protected final GitMainRepository repository;

	/**
	 * The last revision for which the local clone was synchronized.
	 */
	private String lastSynchronizedRevision = null;

	/** Branch prioritizer which will be reused by label builders. */
	private final GitBranchPrioritizer branchPrioritizer;

	/**
	 * The instance that builds branch labels, used to store it for
	 * post-processing.
	 */
	private PathBuildingBranchLabeler branchLabeler;

	/** Constructor. */
	public GitRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep, URI repositoryPath, String userName, String password,
			Optional<GitPrivateKeyOption> privateKeyOption) throws RepositoryException {
		super(connectorBaseParameterStep);
		this.gitParameters = gitParameterStep;
		this.credentials = GitUtils.createCredentialsProvider(userName, password,
				privateKeyOption.map(o -> o.privateKey).orElse(null));
		this.cloneDirectory = gitParameterStep.getRepositoryCloneDirectory();
		this.repository = new GitMainRepository(this, repositoryPath);
		// A start of 1 and an end of Long.MAX_VALUE are used when no start or end is configured,
		// so they do not restrict the history.
		this.startTimestamp = getTimestampForDateOrRevision(connectorBaseParameterStep.getStartDateOrRevision(), 1);
		this.endTimestamp = getTimestampForEndDateOrRevision(connectorBaseParameterStep.getEndDateOrRevision(),
				Long.MAX_VALUE);
		this.branchPrioritizer = new GitBranchPrioritizer(connectorBaseParameterStep.getDefaultBranchName(),
				gitParameterStep.getImportantBranchPatterns());
	}

	/** {@inheritDoc} */
	public Path getCloneDirectory() {
		return cloneDirectory;
	}

	/** {@inheritDoc} */
	public GitUtils.MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	/** Returns the underlying {@link Repository} instance. */
	/* package */ Repository getRepository() {
		return repository.getRepository();
	}

	/** Returns the underlying {@link GitMainRepository} instance. */
	public GitMainRepository getMainRepository() {
		return repository;
	}

	/** {@inheritDoc} */
	@Override
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * Returns the {@link GitBranchPrioritizer} for this repository. Any interested
	 * component can reuse it on their own.
	 */
	public GitBranchPrioritizer getBranchPrioritizer() {
		return branchPrioritizer;
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		synchronizeIfNecessary(revision);

		return repository.convertRevisionToTimestamp(revision);
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	@Override
	public boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		GitRepositoryInfoIndex gitInfoIndex = gitParameters.getGitInfoIndex();
		// Without an info index, expansion is always considered needed.
		if (gitInfoIndex == null) {
			return true;
		} else {
			try {
				return gitInfoIndex.isCommitTreeExpansionNeeded();
			} catch (StorageException e) {
				// Storage failures are wrapped so callers only deal with repository exceptions.
				throw new RepositoryException("Reading expansion info failed", e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTreeToExtendInPlace)
			throws RepositoryException {
		// The clone is fetched first, so the ref checks and the graph reflect the remote state.
		doSynchronize();
		try {
			// A changed default branch clears the stored index before the skip check, so the hash,
			// labels and pre-start root are rebuilt.
			clearGitInfoIndexIfDefaultBranchChanged();
			if (shouldSkipCommitTreeExpansion(commitTreeToExtendInPlace)) {
				return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false)
						.build();
			}

			// A stored pre-start root is dropped only when the tree is empty.
			if (commitTreeToExtendInPlace.getAllNodes().isEmpty()) {
				// When starting from an empty commit tree, the stored pre start root node is
				// dropped so that it is determined anew
				gitParameters.getGitInfoIndex().removePreStartRootNode();
			}

			Map<String, String> branchByCommitFromGitInfoIndex = gitParameters.getGitInfoIndex().getBranchNamesByCommitName();
			Map<String, CommitGraphNode> nodesByName = runPathBuildingAlgorithmAndPersistResults(branchByCommitFromGitInfoIndex, commitTreeToExtendInPlace);

			// Branch and time filtering happen before the consistency check, so removed commits
			// count as missing from git.
			filterGitTree(nodesByName);

			Set<String> existingCommits = checkIfRollbackNeededAndGetExistingCommits(
					commitTreeToExtendInPlace, nodesByName);

			insertNewNodesIntoCommitTree(commitTreeToExtendInPlace, nodesByName,
					existingCommits);

			if (gitParameters.isIncludeSubModules()) {
				repository.initAndSynchronizeSubModules(nodesByName.keySet(),
						gitParameters.getSubModuleRecursionDepth());
			}

			updateBranchPointerIndexFromGitRepository(nodesByName);

			// Only repositories with a remote configuration mark the expansion as done;
			// all others expand again on the next run.
			if (repository.hasRemoteConfiguration()) {
				// Repositories without a remote configuration keep the flag set, so they are
				// expanded on every run.
				setCommitTreeExpansionNeeded(false);
			}
			storeLastExpansionTimestamp();
			return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true)
					.build();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private void clearGitInfoIndexIfDefaultBranchChanged() throws StorageException {
		if (gitParameters.getGitInfoIndex() == null) {
			return;
		}
		Optional<String> previousDefaultBranchName = gitParameters.getGitInfoIndex().getPreviousDefaultBranchName();

		if (previousDefaultBranchName.isPresent()) {
			if (previousDefaultBranchName.get().equals(getDefaultBranchName())) {
				return;
			}
			// GitBranchPointerIndex entries will be refreshed at end of expansion via
			// updateBranchPointerIndexFromGitRepository.
			gitParameters.getGitInfoIndex().clearStore();
		}
		// The current default branch is stored on the first run as well as after a change.
		gitParameters.getGitInfoIndex().setPreviousDefaultBranchName(getDefaultBranchName());
	}

	private boolean shouldSkipCommitTreeExpansion(ICommitTree commitTreeToExtendInPlace)
			throws StorageException, RepositoryException {
		// More than an hour since the last expansion, or no recorded expansion at all, forces a
		// full expansion even if the refs are unchanged.
		boolean shouldExpandBasedOnTimePassed = shouldExpandBasedOnPassedTimeSinceLastExpansion();
		if (shouldExpandBasedOnTimePassed) {
			return false;
		}

		// An empty commit tree is always rebuilt, unless no expansion is pending or needed
		if (!commitTreeToExtendInPlace.isForceExpansionPending() && !isCommitTreeExpansionNeeded()) {
			return true;
		}

		// Skipping needs both a non-empty tree and an unchanged refs hash. An empty tree is never
		// skipped at this point. The refs check stores the new hash as a side effect.
		return !commitTreeToExtendInPlace.getAllNodes().isEmpty() && areRepositoryRefsStillTheSame();
	}

	private boolean areRepositoryRefsStillTheSame() throws RepositoryException {
		try {
			List<Ref> allRefs = repository.getRepository().getRefDatabase().getRefs();
			StreamingXXHash64 refHash = XXHashUtils.streamingHash64();
			for (Ref ref : allRefs) {
				if (!isRelevantRef(ref)) {
					continue;
				}
				XXHashUtils.updateHash(refHash, ref.getName());
				XXHashUtils.updateHash(refHash, ref.getObjectId().getName());
			}
			// The hash covers the name and object id of every relevant ref in the order the ref
			// database returns them. Any added, removed or moved relevant ref changes it.
			byte[] newRefHash = ByteArrayUtils.longToByteArray(refHash.getValue());
			byte[] previousRefHash = gitParameters.getGitInfoIndex().getRefsHash();
			// Without a stored hash the refs count as changed. The new hash is stored, so the next
			// call can compare against it.
			if (previousRefHash != null && Arrays.equals(newRefHash, previousRefHash)) {
				return true;
			}
			gitParameters.getGitInfoIndex().setRefsHash(newRefHash);
			return false;
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Problem comparing previous ref md5 against current ref md5.", e);
		}
	}

	/**
	 * 1. Build commit graph. (& lookup start time from gitInfoIndex)
	 * 2. Foreach commit with branchname, carry that branchname backwards [fixedCommitsToBranchName]
	 * 3. Label commits with branchnames if possible based on branchprio. This will label all heads of branches and their parents.
	 * 4. Process labeled nodes.
	 * 5. Remove all (initial head) commits that have no branch association, including their parents with no branch association.
	 * 6. Label the remaining commits with a branch name
	 */
	public Map<String, CommitGraphNode> runPathBuildingAlgorithmAndPersistResults(Map<String, String> branchByCommitFromGitInfoIndex,
																				  ICommitTree commitTreeToExtendInPlace) throws StorageException, RepositoryException {
		// For an empty commit tree the graph is built without the stored branch labels. The
		// labeler still receives the stored map, and that same map is persisted afterwards.
		boolean hasNoLatestRevisionsByBranchInfo = commitTreeToExtendInPlace.isEmpty();
		Map<String, String> knownBranchNamesByCommitName = branchByCommitFromGitInfoIndex;
		if (hasNoLatestRevisionsByBranchInfo) {
			knownBranchNamesByCommitName = new HashMap<>();
		}
		Map<String, CommitGraphNode> nodesByName = buildCommitGraph(knownBranchNamesByCommitName);

		Map<String, String> fixedCommitsToBranchName = new HashMap<>();

		for (ICommitTreeNode node : commitTreeToExtendInPlace.getAllNodes()) {
			// Only scheduled nodes pin their branch names. Their ancestors are pinned too, so
			// labeling cannot relabel history that was already processed.
			if (!ECommitTreeNodeState.isUnScheduledState(node.getState())) {
				fixNodeAndParents(node, fixedCommitsToBranchName, commitTreeToExtendInPlace);
			}
		}

		branchLabeler = new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName, nodesByName,
				branchPrioritizer, this::isBranchNameIncludedOrDefaultBranch, repository);
		// Labels must exist before the processing, removal and anonymous-naming steps below,
		// because all of them read branch names.
		branchLabeler.setBranchLabelsForCommits();

		processLabeledNodes(nodesByName, commitTreeToExtendInPlace);
		// Head commits still unlabeled here are dropped along with their unlabeled ancestors, and
		// their stale entries are removed from the persisted map.
		removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchByCommitFromGitInfoIndex);
		// Runs after the removal step, so anonymous names go only to commits that remain
		// reachable.
		labelCommitsWithAnonymousBranchNames(nodesByName, branchByCommitFromGitInfoIndex);

		// The mapping is persisted only after all removals and anonymous labels have been applied
		// to it.
		gitParameters.getGitInfoIndex().persistBranchNamesByCommitName(branchByCommitFromGitInfoIndex);

		return nodesByName;
	}

	private static void fixNodeAndParents(ICommitTreeNode startNode, Map<String, String> fixedCommitsToBranchName, ICommitTree commitTree) {
		Stack<ICommitTreeNode> nodesToFix = new Stack<>();
		nodesToFix.push(startNode);

		while (!nodesToFix.isEmpty()) {
			ICommitTreeNode node = nodesToFix.pop();
			// Each revision is pinned once. The first branch name to reach a shared ancestor wins,
			// and shared history is not walked again.
			if (fixedCommitsToBranchName.containsKey(node.getRevision().getRevision())) {
				continue;
			}
			// The parent lookups in the commit tree assume every parent revision of a tree node is
			// itself in the tree.
			fixedCommitsToBranchName.put(node.getRevision().getRevision(), node.getRevision().getBranchName());

			for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
				nodesToFix.push(commitTree.getNodeByRevision(parentRevision));
			}
		}
	}

	/** Performs additional processing on the labeled commit graph. */
	@SuppressWarnings("unused")
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName, ICommitTree commitTreeToExtendInPlace)
			throws RepositoryException, StorageException {
		// default is no-op
	}

	/**
	 * Returns the {@link RefSpec}s to be updated by this connection. Default is the
	 * empty set. Derived classes may extend this.
	 */
	@SuppressWarnings("unused")
	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		return Collections.emptySet();
	}

	/**
	 * Build the git history as {@link CommitGraphNode}s from the given relevant
	 * references such as the branches names by commit name (which usually comes from previous labeling runs).
	 */
	public Map<String, CommitGraphNode> buildCommitGraph(Map<String, String> branchNamesByCommitName) throws RepositoryException {
		Iterable<RevCommit> allCommits = loadAllRelevantCommits();
		Map<String, CommitGraphNode> nodesByName = new HashMap<>();

		for (RevCommit commit : allCommits) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			nodesByName.put(commit.getName(), node);
		}

		// Nodes are resolved in sorted order, and only after all of them exist, so every parent
		// lookup in the map can succeed.
		for (CommitGraphNode node : CollectionUtils.sort(nodesByName.values())) {
			node.resolve(nodesByName, branchNamesByCommitName);
		}
		return nodesByName;
	}

	/** Loads all commits reachable from the relevant branches. */
	private Iterable<RevCommit> loadAllRelevantCommits() throws RepositoryException {
		// Walks all commits reachable from the relevant refs that are not older than
		// the determined minimal timestamp.

		try {
			RevWalk revWalk = new RevWalk(getRepository());

			// The walk may start earlier than the configured start when a pre-start root node is
			// stored. Filtering to the real start happens later in filterGitTree.
			long minimalTimestamp = determineStartTimestamp();

			int startPointCount = 0;
			for (Ref ref : getRepository().getRefDatabase().getRefs()) {
				if (!isRelevantRef(ref)) {
					continue;
				}

				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				if (commit.isEmpty()) {
					continue;
				}

				// Head refs and the default branch may lower the minimal timestamp, so their
				// head commits are always included
				if (GitUtils.isHeadRef(ref)
						|| GitUtils.getBranchNameFromRef(ref).filter(getDefaultBranchName()::equals).isPresent()) {
					// Lowering the minimum ensures the head commit of a head ref or the default
					// branch passes the time filter, even when it is older than the start.
					minimalTimestamp = Math.min(minimalTimestamp, GitUtils.getCommitTimestamp(commit.get()));
				}

				revWalk.markStart(revWalk.lookupCommit(commit.get()));
				startPointCount++;
			}

			// No relevant ref resolved to a commit, so no history can be built. This usually
			// points to a broken clone directory.
			if (startPointCount == 0) {
				throw new RepositoryException("No head references found. A previous clone may have failed. Please clean the working directory: " + repository.getLocalDirectory());
			}

			// Subtract one so that commits at exactly the minimal timestamp are included.
			revWalk.setRevFilter(CommitTimeRevFilter.after(minimalTimestamp - 1));

			return revWalk;
		} catch (IOException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private Optional<RevCommit> determineCommitFromRef(Ref ref, RevWalk revWalk) throws IOException {
		// Note that we use the peeled object ID here so that head commits also work for
		// annotated tags.
		while (!ref.isPeeled()) {
			// Peeling can take several steps for nested annotated tags. A null result means the
			// ref cannot be resolved, and it is skipped.
			ref = getRepository().getRefDatabase().peel(ref);
			if (ref == null) {
				return Optional.empty();
			}
		}
		ObjectId objectId = ref.getPeeledObjectId();
		// A ref that needs no peeling has no peeled id, so its own object id is used.
		if (objectId == null) {
			objectId = ref.getObjectId();
		}
		try {
			return Optional.of(revWalk.parseCommit(objectId));
		} catch (MissingObjectException | IncorrectObjectTypeException e) {
			// The ref points to a missing or non-commit object, so it is skipped.
			return Optional.empty();
		}
	}

	/** Returns the timestamp from which on git history has to be read. */
	private long determineStartTimestamp() throws StorageException {
		Optional<String> preStartCommitId = gitParameters.getGitInfoIndex().getPreStartRootNode();

		if (preStartCommitId.isEmpty()) {
			return startTimestamp;
		}

		// A stored pre-start commit that is no longer in the clone is ignored.
		Optional<Long> preStartCommitTimestamp = GitUtils.getTimestampFromRevision(getRepository(), preStartCommitId.get());
		if (preStartCommitTimestamp.isEmpty()) {
			return startTimestamp;
		}

		// The earlier of the start and the pre-start commit's time is used, so the pre-start root
		// node stays inside the walked history.
		return Math.min(startTimestamp, preStartCommitTimestamp.get());
	}

	/**
	 * Returns true if references are relevant for the history traversal. Per default, all HEAD references,
	 * the default branch and the included branches (if branching is enabled) are relevant.
	 */
	protected boolean isRelevantRef(Ref ref) {
		if (GitUtils.isHeadRef(ref)) {
			return true;
		}

		Optional<String> branchName = GitUtils.getBranchNameFromRef(ref);
		if (branchName.isEmpty()) {
			return false;
		}

		// The default branch is always relevant. Other branches are relevant only when branching
		// is enabled and the branch patterns include them.
		return getDefaultBranchName().equals(branchName.get())
				|| (isBranchingEnabled() && getBranchPatternSupport().isIncluded(branchName.get()));
	}

	/**
	 * Removes all head commits without branch name, together with their parents without branch name, and drops
	 * their entries from the given branch mapping.
	 */
	private static void removeAllHeadCommitsAndParentsWithoutBranchName(Map<String, CommitGraphNode> nodesByName,
																		Map<String, String> branchNamesByCommitName) {
		List<CommitGraphNode> headNodes = nodesByName.values().stream().filter(CommitGraphNode::isHead).toList();
		filterNodes(headNodes, nodesByName, node -> !node.hasBranchNameSet(), CommitGraphNode::getParents, node -> {
			branchNamesByCommitName.remove(node.getName());
		});
	}

	/** Updates the live branch names of the given commit tree. */
	protected void updateLiveBranches(ICommitTree commitTreeToExtendInPlace) throws RepositoryException {
		// All included branch names assigned to HEAD commits are alive.
		commitTreeToExtendInPlace.setLiveBranchNames(
				CollectionUtils.filter(branchLabeler.extractBranchesWithHeadCommit().values(),
						this::isBranchNameIncludedOrDefaultBranch));
	}

	private static void labelCommitsWithAnonymousBranchNames(Map<String, CommitGraphNode> nodesByName,
																Map<String, String> branchNamesByCommitName) {
		Set<String> existingBranchNames = new HashSet<>(CollectionUtils.map(nodesByName.values(), CommitGraphNode::getBranchName));
		List<CommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(), node -> node.getBranchName() == null);
		// Unlabeled nodes are processed newest first, with ties broken by name in reverse, so the
		// chain starting at the newest commit claims a name first.
		nodesWithoutBranch.sort(Comparator.comparingLong(CommitGraphNode::getCommitTimestamp)
				.thenComparing(CommitGraphNode::getName).reversed());

		int anonCounter = 1;
		for (CommitGraphNode node : nodesWithoutBranch) {
			// Earlier iterations may already have labeled this node while walking first-parent
			// chains.
			if (node.getBranchName() != null) {
				continue;
			}
			String branchName = null;
			// Generated names skip any name already used in the graph. The counter only grows, so
			// each anonymous name is used once.
			while (branchName == null || existingBranchNames.contains(branchName)) {
				branchName = "_anonymous_" + anonCounter++;
			}

			// Only the first-parent chain is labeled, and it stops at the first commit that
			// already has a branch.
			while (node != null && node.getBranchName() == null) {
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);
				node = node.getFirstParent();
			}
		}
	}

	/**
	 * Optionally applies the regular expression exclude/include property to filter
	 * the history. The filtering is correct in the branch dimension, but detached
	 * un-reachable heads are included.
	 * <p>
	 * This will also filter commits outside the request date range.
	 */
	protected void filterGitTree(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		List<CommitGraphNode> rootNodes = new ArrayList<>();
		List<CommitGraphNode> headNodes = new ArrayList<>();
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			// Topological order together with deleting excluded-branch nodes here means head and
			// root detection only sees nodes that passed the branch filter.
			if (!isBranchNameIncludedOrDefaultBranch(node.getBranchName())) {
				deleteNode(nodesByName, node);
				continue;
			}
			if (node.isHead()) {
				headNodes.add(node);
			}
			if (node.isRoot()) {
				rootNodes.add(node);
			}
		}

		// Filter all commits with timestamps before the start date.
		List<CommitGraphNode> rootNodesAfterFilter = filterNodes(rootNodes, nodesByName,
				node -> node.getCommitTimestamp() < startTimestamp,
				CommitGraphNode::getSuccessors);

		// Filter heads beyond the end-timestamp.
		filterNodes(headNodes, nodesByName, node -> node.getCommitTimestamp() > endTimestamp,
				CommitGraphNode::getParents);

		// If necessary, re-add commits on the default branch before the start date.
		addDefaultBranchHeadIfNeeded(rootNodesAfterFilter, headNodes, nodesByName);
	}

	private static void deleteNode(Map<String, CommitGraphNode> nodesByName, CommitGraphNode node) {
		node.remove();
		nodesByName.remove(node.getName());
	}

	private void addDefaultBranchHeadIfNeeded(List<CommitGraphNode> filteredRootNodes,
												 List<CommitGraphNode> unfilteredHeadNodes,
												 Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		try {
			GitRepositoryInfoIndex gitInfoIndex = gitParameters.getGitInfoIndex();
			Optional<String> previousPreStartRootNodeId = gitInfoIndex.getPreStartRootNode();
			if (previousPreStartRootNodeId.isPresent()) {
				// When the stored pre-start root node can be rebuilt, the default-branch fallback
				// below is skipped. Otherwise the stale root is removed before falling back.
				if (recreatePreStartNodes(nodesByName, previousPreStartRootNodeId.get(), filteredRootNodes,
						unfilteredHeadNodes)) {
					return;
				}

				gitInfoIndex.removePreStartRootNode();
			}

			String defaultBranchName = getDefaultBranchName();

			// If no commit of the default branch is left, keep its head commit as pre
			// start root node

			if (nodesByName.values().stream().noneMatch(node -> node.getBranchName().equals(defaultBranchName))) {
				// The default branch must have a head. Without one, the expansion fails.
				CommitGraphNode headNode = unfilteredHeadNodes.stream()
						.filter(node -> node.getBranchName().equals(defaultBranchName)).findFirst()
						.orElseThrow(() -> new RepositoryException("Repository does not contain HEAD commit on default branch"));

				// The head is added back alone, without its ancestors, and is remembered as the
				// pre-start root node for later expansions.
				nodesByName.put(headNode.getName(), headNode);
				gitInfoIndex.storePreStartRootNode(headNode.getName());
			}
		} catch (StorageException e) {
			throw new RepositoryException("Error when setting default branch head.", e);
		}
	}

	private boolean recreatePreStartNodes(Map<String, CommitGraphNode> nodesByName, String previousPreStartRootNodeCommitId,
										  List<CommitGraphNode> filteredRootNodes, List<CommitGraphNode> unfilteredHeadNodes) throws RepositoryException {
		// A pre-start commit missing from the clone cannot be rebuilt, so the caller drops it.
		Optional<RevCommit> previousPreStartRootNodeCommit = repository.getOptionalCommit(previousPreStartRootNodeCommitId);

		if (previousPreStartRootNodeCommit.isEmpty()) {
			return false;
		}

		String defaultBranchName = getDefaultBranchName();
		Optional<CommitGraphNode> defaultBranchHead = unfilteredHeadNodes.stream().filter(node -> node.getBranchName().equals(defaultBranchName)).findFirst();

		if (defaultBranchHead.isEmpty()) {
			return false;
		}

		// Collection starts at the default-branch head and walks back along first parents.
		List<RevCommit> nodes = collectPreStartNodes(nodesByName, previousPreStartRootNodeCommit.get().getName(), defaultBranchHead.get());

		List<CommitGraphNode> insertedNodes = new ArrayList<>(nodes.size());
		for (RevCommit commit : nodes) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			nodesByName.put(node.getName(), node);
			insertedNodes.add(node);
		}

		if (!insertedNodes.isEmpty()) {
			// The default-branch root that survived filtering is re-resolved so it can link to the
			// commits inserted before it.
			filteredRootNodes.stream().filter(node -> node.getBranchName().equals(defaultBranchName)).findFirst().ifPresent(node -> node.resolveAndSetBranch(nodesByName, defaultBranchName));
		}

		// Inserted commits are always labeled with the default branch, whatever their labels were
		// before.
		insertedNodes.forEach(node -> node.resolveAndSetBranch(nodesByName, defaultBranchName));
		return true;
	}

	private List<RevCommit> collectPreStartNodes(Map<String, CommitGraphNode> nodesByName, String preStartRootNodeId, CommitGraphNode defaultBranchRoot) throws RepositoryException {
		List<RevCommit> nodes = new ArrayList<>();
		RevCommit next = repository.getCommit(defaultBranchRoot.getName());

		// The walk follows first parents until it reaches the pre-start root or a parentless
		// commit. Only commits missing from the graph are collected.
		while (next.getParentCount() > 0 && !next.getName().equals(preStartRootNodeId)) {
			CommitGraphNode existingNode = nodesByName.get(next.getName());
			if (existingNode == null) {
				nodes.add(next);
			}

			next = repository.getCommit(next.getParent(0).getName());
		}

		// The last commit is always added, even if it is already in the graph.
		nodes.add(next);
		// Reaching a parentless commit other than the stored root means the root is not on the
		// first-parent chain of the default-branch head.
		if (!next.getName().equals(preStartRootNodeId)) {
			throw new RepositoryException("Could not preserve original pre start root commit. Probably a big/strange structure was committed at once?");
		}
		return nodes;
	}

	/**
	 * Excluding all commits for which the given condition applies from the given
	 * commit graph. This will recursively walk backwards/forwards applying the
	 * condition and if it applies delete the given commit from the commit graph.
	 * All other commits on the selected paths up to the first commit for which the
	 * condition doesn't apply are returned.
	 */
	private static List<CommitGraphNode> filterNodes(Collection<CommitGraphNode> baseNodes,
														Map<String, CommitGraphNode> nodesByName, Predicate<CommitGraphNode> filterCondition,
														Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier) {
		return filterNodes(baseNodes, nodesByName, filterCondition, adjacentNodeSupplier, null);
	}

	private static List<CommitGraphNode> filterNodes(Collection<CommitGraphNode> baseNodes,
													 Map<String, CommitGraphNode> nodesByName,
													 Predicate<CommitGraphNode> filterCondition, Function<CommitGraphNode,
			List<CommitGraphNode>> adjacentNodeSupplier, Consumer<CommitGraphNode> nodeAction) {
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();

		nodesToProcess.addAll(baseNodes);

		List<CommitGraphNode> postFilterNodes = new ArrayList<>();

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();

			if (filterCondition.test(node)) {
				// Neighbors are queued before the node is deleted, because deletion may unlink
				// them.
				nodesToProcess.addAll(adjacentNodeSupplier.apply(node));
				if (nodeAction != null) {
					nodeAction.accept(node);
				}
				deleteNode(nodesByName, node);
			} else {
				// A node that does not match stops the walk along that path and is returned as a
				// new boundary node.
				postFilterNodes.add(node);
			}
		}

		return postFilterNodes;
	}

	/**
	 * Checks if we need to perform a rollback to "repair" changes to the structure
	 * of the git repository outside our linear history assumption in the commit
	 * tree.
	 * <p>
	 * Also checks which commits from the repository already exist in the
	 * {@link CommitTree}.
	 *
	 * @param commitTreeToExtendInPlace the current commit tree
	 * @param nodesByName             the nodes present in the git repository
	 * @return a set containing the revisions of all nodes present in the commit tree
	 */
	private Set<String> checkIfRollbackNeededAndGetExistingCommits(ICommitTree commitTreeToExtendInPlace,
																   Map<String, CommitGraphNode> nodesByName)
			throws RepositoryNeedsRollbackException, StorageException {

		Map<String, Long> rollbackTo = new HashMap<>();
		Map<String, String> warningsByBranch = new HashMap<>();
		Set<String> existingCommits = new HashSet<>();

		for (ICommitTreeNode commitNode : commitTreeToExtendInPlace.getAllNodes()) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);

			Pair<Boolean, String> isConsistentAndWarning = isConsistent(commitNode, nodesByName.get(commitName));
			if (!isConsistentAndWarning.getFirst() && commitNode.getAdjustedTimestamp().isPresent()) {
				String branchName = commitNode.getRevision().getBranchName();

				// Each branch keeps the earliest inconsistent adjusted timestamp minus one, so the
				// rollback reaches before every inconsistent commit. For example, inconsistent
				// commits at 100 and 50 on one branch give a rollback target of 49.
				rollbackTo.merge(branchName, commitNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);
				// The warning is replaced only when this node set the branch's current minimum, so
				// each branch reports the reason for its earliest inconsistency.
				if (rollbackTo.get(branchName) == commitNode.getAdjustedTimestamp().getAsLong() - 1) {
					warningsByBranch.put(branchName, isConsistentAndWarning.getSecond());
				}
			}
		}

		if (!rollbackTo.isEmpty()) {
			StringBuilder builder = new StringBuilder("Performing rollback to compensate for changed git structure. Reasons:");
			for (String warning : warningsByBranch.values()) {
				builder.append("\n").append(warning);
			}
			String rollbackReason = builder.toString();
			// A rollback reason already held by the postponed rollback index is not logged again,
			// but the rollback exception is still thrown.
			if (!gitParameters.getPostponedRollbackIndex().hasEntryWithSameReason(rollbackReason)) {
				LOGGER.warn(rollbackReason);
			}
			throw new RepositoryNeedsRollbackException(rollbackReason, rollbackTo);
		}

		return existingCommits;
	}

	/**
	 * Checks whether anything about the given commit was changed externally in git,
	 * which is detrimental to our linear-history commit-tree assumption.
	 */
	private Pair<Boolean, String> isConsistent(ICommitTreeNode commitNode, CommitGraphNode gitNode) {
		// Every commit already in the tree is checked, so any commit that disappeared from git
		// triggers a rollback.
		if (gitNode == null) {
			// This can happen if the commit was removed from the git repository, for
			// example by rebase or force-push.
			return Pair.createPair(false, "Encountered commit that is not present in the git repository any more: "
					+ commitNode + ". This was likely removed by a rebase or force push operation.");
		}

		String commitTreeBranchName = commitNode.getRevision().getBranchName();

		// A differing branch name always counts as inconsistent. The more important name only
		// changes the warning text.
		if (!commitTreeBranchName.equals(gitNode.getBranchName())) {
			if (branchLabeler.getSuggestions().hasHigherImportance(gitNode.getBranchName(), commitTreeBranchName)) {
				return Pair.createPair(false, "Overwritten branch " + commitTreeBranchName + " with " + gitNode.getBranchName() + " likely caused by a fast-forward merge.");
			}
			return Pair.createPair(false, "Branch name inconsistent between commit tree and git: " + commitNode.getRevision() + " Git: " + gitNode.getName() + "@"
					+ gitNode.getBranchName());
		}

		Set<String> commitParents = CollectionUtils.mapToSet(commitNode.getParentRevisions(),
				CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), CommitGraphNode::getName);

		// Only containment is checked, so a tree node may have extra parents, such as first
		// parents added for linearity. Order is not compared.
		boolean parentListsEqual = commitParents.containsAll(gitParents);
		String warning = "";
		if (!parentListsEqual) {
			warning = "Parent commits in commit tree do not match parents in git. Commit tree node:" + commitNode + " vs Git: " + gitParents;
		}
		return Pair.createPair(parentListsEqual, warning);
	}

	private void insertNewNodesIntoCommitTree(ICommitTree commitTreeToExtendInPlace, Map<String, CommitGraphNode> nodesByName,
											  Set<String> existingCommits) throws StorageException {
		// Topological order adds parents to the tree before their children.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {

			// Existing nodes are never re-added. Consistency was checked before this step.
			if (existingCommits.contains(node.getName())) {
				// already part of the commit tree
				continue;
			}

			List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
					parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName()));

			long timestamp = node.getCommitTimestamp();

			// with a pre start root node, no timestamp may lie before the start timestamp
			if (gitParameters.getGitInfoIndex().getPreStartRootNode().isPresent()) {
				// With a pre-start root, older commits are clamped to the start timestamp. For
				// example, with a start of 1000 a commit at 900 is added at 1000.
				timestamp = Math.max(getStartTimestamp(), timestamp);
			}

			// This must run before addNode, because it can insert an extra first parent into the
			// revision list and the graph.
			addParentRevisionsBasedOnLatestReachableCommitOnBranch(commitTreeToExtendInPlace, nodesByName, node, parentRevisions);
			commitTreeToExtendInPlace.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()), timestamp,
					parentRevisions, LOGGER::warn);
		}
	}

	/**
	 * If the branch of the given node is already known to the commit tree, adds the closest ancestor on the same
	 * branch as first parent of the node, unless it already is one of its parents. This keeps the history of the
	 * branch in the commit tree linear.
	 */
	private static void addParentRevisionsBasedOnLatestReachableCommitOnBranch(ICommitTree commitTreeToExtendInPlace, Map<String, CommitGraphNode> nodesByName, CommitGraphNode node,
																			   List<CommitTreeRevision> parentRevisions) {
		// If this branch is not yet in the tree, we don't need to add additional parents
		String branchName = node.getBranchName();
		// Only branches already in the tree get the extra parent. A new branch starts from its git
		// parents alone.
		if (!commitTreeToExtendInPlace.getAllKnownBranchNames().contains(branchName)) {
			return;
		}
		CommitTreeRevision differentRevisionWithSameBranch = getClosestReachableRevisionFromSameBranch(node);

		if (differentRevisionWithSameBranch == null) {
			return;
		}

		if (parentRevisions.contains(differentRevisionWithSameBranch)) {
			// The closest revision on the same branch already is a parent
			return;
		}

		Optional<CommitTreeRevision> parentFromSameBranch = parentRevisions.stream().filter(n -> n.getBranchName().equals(branchName)).findFirst();
		parentFromSameBranch.ifPresent(commitTreeRevision -> LOGGER.warn(
				"Attempting to add revision {} as first parent for node {} but already contains a parent revision {} on same branch. Will use the new one, as it is the latest on the branch."
						+ " This is likely caused by a diamond in the git tree. Melnevo should be able to work around it.",
				differentRevisionWithSameBranch, node, commitTreeRevision));

		// The graph node gets the same first parent, so later nodes see a consistent linear
		// history.
		node.addAsFirstParent(nodesByName.get(differentRevisionWithSameBranch.getRevision()));

		// The extra parent goes to index 0, so it becomes the first parent in the commit tree.
		parentRevisions.add(0, differentRevisionWithSameBranch);
	}

	/** Returns the revision of the closest ancestor on the same branch, or null if there is none */
	private static @Nullable CommitTreeRevision getClosestReachableRevisionFromSameBranch(CommitGraphNode node) {
		// Breadth-first search, so the nearest ancestor on the branch is found before more distant
		// ones.
		Queue<CommitGraphNode> queue = new ArrayDeque<>(node.getParents());
		Set<CommitGraphNode> queuedNodes = new HashSet<>();

		while (!queue.isEmpty()) {
			CommitGraphNode reachableRevision = queue.poll();
			if (reachableRevision.getBranchName().equals(node.getBranchName())) {
				return new CommitTreeRevision(reachableRevision.getName(), reachableRevision.getBranchName());
			}
			for (CommitGraphNode parent : reachableRevision.getParents()) {
				// The set keeps a commit from being queued twice through merges.
				if (queuedNodes.add(parent)) {
					queue.add(parent);
				}
			}
		}

		return null;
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
				commit.getFullMessage(), getCodePatternSupport(), this.startTimestamp);

		repository.createChangeEntries(commit, repository.getCommit(parentRevision.getRevision()), changes,
				parentRevision.getBranchName(), "", gitParameters.getSubModuleRecursionDepth());

		return changes;
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportsSkipping() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		return crawl(repository.getCommit(revision.getRevision()));
	}

	/**
	 * Makes sure the local clone is up-to-date with the given revision. Does
	 * nothing if this has already been synchronized for this revision.
	 */
	private void synchronizeIfNecessary(@Nullable String revision) throws RepositoryException {
		// A null revision, or the revision synchronized last, needs no work.
		if (revision == null || revision.equals(lastSynchronizedRevision)) {
			return;
		}
		// A fetch happens only when the commit is missing locally.
		if (repository.getOptionalCommit(revision).isEmpty()) {
			// The commit might not yet be in the clone locally => need to pull
			doSynchronize();
		}
		// The revision is remembered even when it was already present locally.
		lastSynchronizedRevision = revision;
	}

	/** Updates the local clone by fetching from the remote repository. */
	public void synchronizeUsingRefSpecs() throws RepositoryException {
		repository.synchronize(getRefSpecs());
	}

	/** Runs all steps required for successfully synchronizing the local clone. */
	public void doSynchronize() throws RepositoryException {
		synchronizeUsingRefSpecs();
		onSynchronizeSuccessful();
	}

	/**
	 * Called after {@link #synchronizeUsingRefSpecs()} is successfully executed.
	 * Derived classes may override this. Default is to do nothing.
	 */
	protected void onSynchronizeSuccessful() throws RepositoryException {
		// Intentionally left empty
	}

	/**
	 * Internally used by {@link #crawl(CommitTreeRevision)} to avoid extra
	 * commit-hash lookups.
	 */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, gitParameters.getSubModuleRecursionDepth());
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		return repository.getContent(path, revision.getRevision(), gitParameters.getSubModuleRecursionDepth()).orElseThrow(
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

	/** {@inheritDoc} */
	@Override
	public String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		RevCommit commit = repository.getCommit(revision.getRevision());
		return commit.getAuthorIdent().getEmailAddress();
	}

	/** {@inheritDoc} */
	@Override
	public boolean lastGarbageCollectionWasBefore(Instant threshold) throws StorageException {
		if (gitParameters.getGitInfoIndex() == null) {
			return false;
		}
		Optional<Instant> lastGcInstant = gitParameters.getGitInfoIndex().getLastGarbageCollectionInstant();
		// No recorded garbage collection counts as before any threshold.
		return lastGcInstant.map(instant -> instant.isBefore(threshold)).orElse(true);
	}

	/** {@inheritDoc} */
	@Override
	public void storeGarbageCollectionNow() throws StorageException {
		if (gitParameters.getGitInfoIndex() == null) {
			return;
		}
		gitParameters.getGitInfoIndex().storeGarbageCollectionTimestamp(Instant.now());
	}

	private static final Duration MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS = DurationUtils.ONE_HOUR;

	private boolean shouldExpandBasedOnPassedTimeSinceLastExpansion() throws StorageException {
		if (gitParameters.getGitInfoIndex() == null) {
			return false;
		}
		Optional<Instant> lastExpansionInstant = gitParameters.getGitInfoIndex().getLastCommitTreeExpansion();
		// Without a recorded expansion, expansion is due.
		return lastExpansionInstant
				.map(instant -> instant.isBefore(Instant.now().minus(MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS)))
				.orElse(true);
	}

	private void storeLastExpansionTimestamp() throws StorageException {
		if (gitParameters.getGitInfoIndex() == null) {
			return;
		}
		gitParameters.getGitInfoIndex().setLastCommitTreeExpansion(Instant.now());
	}

	/** {@inheritDoc} */
	@Override
	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		if (gitParameters.getGitInfoIndex() != null) {
			gitParameters.getGitInfoIndex().setCommitTreeExpansionNeeded(expansionNeeded);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		if (repository != null) {
			repository.close();
		}
	}

	/** Returns whether this is a Gerrit connection. */
	public boolean isGerritConnection() {
		return false;
	}

	/** Stores the head commit of each local branch that is part of the given commit graph in the branch pointer index. */
	private void updateBranchPointerIndexFromGitRepository(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		Map<String, String> branchToShaMap = new HashMap<>();
		GitBranchPointerIndex gitBranchPointerIndex = gitParameters.openBranchPointerIndex();
		try (Git git = new Git(getRepository());
			 RevWalk revWalk = new RevWalk(getMainRepository().getRepository())) {
			List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			for (Ref ref : refs) {
				String branchName = ref.getName();
				// Remote-tracking refs of origin are skipped. Only local heads are stored.
				if (branchName.startsWith("refs/remotes/origin/")) {
					continue;
				}
				if (!branchName.startsWith("refs/heads/")) {
					continue;
				}
				branchName = StringUtils.stripPrefix(branchName, "refs/heads/");
				// A local branch named HEAD is not stored as a branch.
				if (branchName.equals("HEAD")) {
					continue;
				}
				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				// Only branches whose head commit remains in the filtered graph are stored.
				if (commit.isPresent() && nodesByName.containsKey(commit.get().getName())) {
					branchToShaMap.put(branchName, commit.get().getName());
				}

			}
			// The whole lookup is stored in one call, even when it is empty.
			gitBranchPointerIndex.storeBranchPointerLookup(branchToShaMap);
		} catch (GitAPIException | IOException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Long getGerritMinimalCreationTimestamp() {
		return null;
	}
}
