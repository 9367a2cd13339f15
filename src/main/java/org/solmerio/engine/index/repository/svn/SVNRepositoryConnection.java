package org.solmerio.engine.index.repository.svn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeInfo;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNRevision;

/** {@link IRepositoryConnection} implementation for SVN connections. */
public class SVNRepositoryConnection extends RepositoryConnectionBase {

	/** Name for the branches directory. */
	public static final String BRANCHES_DIR_NAME = "branches";

	/**
	 * Separator used in composite paths (in particular SolmeRio paths used for
	 * filtering).
	 */
	private static final String SEPARATOR = "/";

	/** Query size used for the repository view calls. */
	private static final int LOG_QUERY_SIZE = 200;

	/** Repository interface. */
	private final ISvnRepositoryView repositoryView;

	/** The plain SVN repository (without expanded externals). */
	private final SVNRepository repository;

	/**
	 * The effective start timestamp calculated from the start date/revision and
	 * the repository root history.
	 */
	private final long startTimestamp;

	/** The repository's end timestamp. */
	private final long endTimestamp;

	/** Logger used by this repository connection. */
	private final ILogger logger;

	/** Constructor. */
	public SVNRepositoryConnection(String connectionIdentifier,
			String defaultBranchName, String url, String userName,
			String password, IncludeExcludeAntPatternSupport codePatternSupport,
			String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, boolean enableExternals,
			IncludeExcludeAntPatternSupport externalsPatternSupport,
			IncludeExcludeRegexSupport branchPatternSupport,
			SvnLogCacheIndex logCacheIndex, ILogger logger)
					throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);

		this.repository = createRepository(url, userName, password);
		// The view is given the logger argument directly because the logger field is assigned only
		// at the end of the constructor.
		this.repositoryView = createRepositoryView(enableExternals,
				externalsPatternSupport, logCacheIndex, logger);

		// The actually retrieved start time may be increased to the
		// timestamp of the oldest known commit in the repository.
		long configuredStartTimestamp = getTimestampForDateOrRevision(
				startDateOrRevision, 0);

		// A second session on the accessible root is used only to find the first commit. It is
		// closed once the start timestamp is known; the plain repository stays open.
		SVNRepository correctedRepository = getRepositoryWithAccessibleRoot(
				repository, userName, password);

		Optional<SVNLogEntry> firstLogEntry = SVNUtils.getFirstLogEntry(
				correctedRepository, configuredStartTimestamp);
		// A repository without any commit at or after the configured start cannot be connected to.
		Date repositoryStartDate = firstLogEntry.orElseThrow(() -> {
			return new RepositoryException("No commits found in repository "
					+ correctedRepository.getLocation().toString());
		}).getDate();
		if (repositoryStartDate == null) {
			logger.warn("No timestamp found on first SVN commit (Revision "
					+ firstLogEntry.get().getRevision()
					+ ") in repository. Using configured timestamp instead.");
			startTimestamp = configuredStartTimestamp;
		} else {
			// The start never lies before the first commit. For example, a configured start of 0
			// and a first commit at 1000 give 1000.
			startTimestamp = Math.max(configuredStartTimestamp,
					repositoryStartDate.getTime());
		}
		correctedRepository.closeSession();

		// Without a configured end, the end timestamp is Long.MAX_VALUE, so no entry is skipped as
		// too new.
		endTimestamp = getTimestampForDateOrRevision(endDateOrRevision,
				Long.MAX_VALUE);

		this.logger = logger;
	}

	/** Create repository instance. */
	private static SVNRepository createRepository(String url, String userName,
			String password) throws RepositoryException {
		try {
			return SVNUtils.createRepository(url, userName, password);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Obtain a repository which has a root such that it can be accessed.
	 *
	 * Within a SVN repository, there can be commits on and below a certain
	 * level which have not propagated up into the /trunk etc.-directories. At a
	 * certain point in history, someone created these directories and thus
	 * those entries became visible. For that there is an extra repository root
	 * required then the value within the svn info command, since there is no
	 * way to ask "how deep is the repository history actually". Instead, we
	 * just check how far we can go up in the hierarchy, which is the index of
	 * the first commit which can actually be found.
	 */
	private static SVNRepository getRepositoryWithAccessibleRoot(
			SVNRepository repository, String userName, String password)
					throws RepositoryException {
		try {
			SVNURL url = SVNUtils.determineRepositoryRoot(repository, true);
			return SVNUtils.createRepository(url, userName, password);
		} catch (SVNException e) {
			throw new RepositoryException(
					"Could not create repository with corrected root.", e);
		}
	}

	/** Creates the repository view matching the current settings. */
	private ISvnRepositoryView createRepositoryView(boolean enableExternals,
			IncludeExcludeAntPatternSupport externalsPatternSupport,
			SvnLogCacheIndex logCacheIndex, ILogger logger)
					throws RepositoryException {
		// required to filter externals by branch pattern
		Function<String, Optional<String>> branchNameExtractor = path -> {
			// treat invalid path as a path without branch
			try {
				// Paths that cannot be split are treated as having no branch instead of failing
				// the externals filter.
				return Optional.of(splitToBranchNameAndPath(path).getFirst());
			} catch (RepositoryException e) {
				return Optional.empty();
			}
		};

		if (enableExternals) {
			return new ExternalsSvnRepositoryView(repository,
					this::isPathIncluded, this::canSubPathsBeIncluded,
					branchNameExtractor, logCacheIndex, externalsPatternSupport,
					logger);
		}

		return new PlainSvnRepositoryView(repository, this::isPathIncluded,
				this::canSubPathsBeIncluded, branchNameExtractor,
				logCacheIndex, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision)
			throws RepositoryException {
		return SVNUtils.convertRevisionToTimestamp(revision, repository);
	}

	/** {@inheritDoc} */
	@Override
	public boolean expandCommitTreeNodes(ICommitTree commitTree)
			throws RepositoryException {
		Map<String, String> latestContainedRevisionByBranch = commitTree
				.getLatestContainedRevisionByBranch();

		Map<String, Long> latestContainedTimestampByBranch = buildLatestContainedTimestampByBranch(
				latestContainedRevisionByBranch);

		Map<String, Long> latestTimestampInRepoByBranch = determineLatestTimestampByBranch(
				latestContainedRevisionByBranch.keySet());

		OptionalLong nextScanTimestampOptional = determineNextScanTimestamp(
				latestContainedTimestampByBranch, latestTimestampInRepoByBranch);

		// If no known branch is behind its head, look for new branches instead. If there are none
		// either, the tree is complete and true is returned.
		if (!nextScanTimestampOptional.isPresent()) {
			nextScanTimestampOptional = scanForNewBranches(
					latestContainedTimestampByBranch.keySet());
		}
		if (!nextScanTimestampOptional.isPresent()) {
			return true;
		}
		long nextScanTimestamp = nextScanTimestampOptional.getAsLong();

		int maxLogSize = LOG_QUERY_SIZE;

		// special case for initial revision to get the sequence start right
		if (latestContainedRevisionByBranch.isEmpty()) {
			// For the first expansion, only two nodes are fetched so that the start of the
			// sequence is established before larger batches follow.
			maxLogSize = 2;
		}

		return fillCommitTreeFromLog(commitTree, latestContainedTimestampByBranch,
				nextScanTimestamp, maxLogSize);
	}

	/**
	 * Check for new branches created after the last scanned commit. For
	 * performance reasons we only check files that actually changed, there is
	 * no index by creation but this approximation should be OK.
	 *
	 * @param knownBranches
	 *            All branches that were analyzed previously.
	 */
	private OptionalLong scanForNewBranches(Set<String> knownBranches)
			throws RepositoryException {
		if (!branchingEnabled) {
			return OptionalLong.empty();
		}

		Set<String> branches = new HashSet<>(
				repositoryView.listDirectories(BRANCHES_DIR_NAME));
		// The default branch is added so it is picked up as new when it is not yet in the tree.
		// The filter below drops it again if it is already known.
		branches.add(defaultBranchName);

		branches.removeIf(name -> {
			return knownBranches.contains(name)
					|| !isBranchNameIncludedOrDefaultBranch(name);
		});

		if (branches.isEmpty()) {
			return OptionalLong.empty();
		}

		// New branches are scanned from the earliest first commit among them. Non-positive
		// timestamps mean no commit was found and are ignored. If every new branch is ignored, the
		// result is empty.
		return branches.stream().mapToLong(branchName -> {
			return repositoryView.getFirstCommitTimestamp(
					buildBranchAwarePath("", branchName));
		}).filter(timestamp -> timestamp > 0).min();
	}

	/** Build map for CommitTree. */
	private Map<String, Long> buildLatestContainedTimestampByBranch(
			Map<String, String> latestContainedRevisionByBranch)
					throws RepositoryException {
		Map<String, Long> latestContainedTimestampByBranch = new HashMap<>();

		for (Entry<String, String> entry : latestContainedRevisionByBranch
				.entrySet()) {
			long timestamp = repositoryView.getLogEntry(entry.getValue())
					.getTimestamp();
			latestContainedTimestampByBranch.put(entry.getKey(), timestamp);
		}
		return latestContainedTimestampByBranch;
	}

	/**
	 * Add new entries to the commitTree.
	 *
	 * @param latestContainedTimestampByBranch
	 *            The latest timestamp for each know branch.
	 * @param nextScanTimestamp
	 *            The timestamp of the first commit to scan.
	 * @param maxLogSize
	 *            The maximum number of nodes to be added to the Tree.
	 */
	private boolean fillCommitTreeFromLog(ICommitTree commitTree,
			Map<String, Long> latestContainedTimestampByBranch,
			long nextScanTimestamp, int maxLogSize) throws RepositoryException {
		int relevantEntriesFound = 0;

		// The limit counts commit-tree nodes added, not log entries read. A whole batch is always
		// processed before the limit is checked again, so one call can add more than maxLogSize
		// nodes. For example, with a limit of 200 and a batch yielding 205 nodes, the loop stops
		// after that batch.
		while (relevantEntriesFound < maxLogSize) {

			List<SvnChangeEntry> logEntries = repositoryView
					.getNextLogEntries(nextScanTimestamp, startTimestamp,
							maxLogSize);

			// In an initial analysis nothing may be found from the start timestamp, because the
			// root holds changes outside the scanned branches. This falls back to querying from
			// the first commit's own timestamp.
			if (logEntries.isEmpty() && isInitialAnalysis(
					latestContainedTimestampByBranch, relevantEntriesFound)) {
				logEntries = getFirstLogEntries(maxLogSize);
			}
			// reached head
			if (logEntries.isEmpty()) {
				return true;
			}

			for (SvnChangeEntry logEntry : logEntries) {
				// The scan position moves past every returned entry, including ones skipped below.
				// This keeps the next query from returning them again. The +1 turns the
				// millisecond timestamp into an exclusive lower bound: an entry at 5000 makes the
				// next scan start at 5001.
				nextScanTimestamp = Math.max(nextScanTimestamp,
						logEntry.getTimestamp() + 1);

				// Entries newer than the configured end are skipped but still advance the scan
				// position above, so scanning runs on to head without adding nodes.
				if (logEntry.getTimestamp() > endTimestamp) {
					continue;
				}

				// The entry's branches are the union of the branches it reports and those derived
				// from its paths. A path that cannot be split throws a RepositoryException and
				// aborts the expansion.
				Set<String> branchNames = CollectionUtils.unionSet(
						logEntry.getBranchNames(),
						CollectionUtils.mapWithException(logEntry.getPaths(),
								path -> splitToBranchNameAndPath(path).getFirst()));

				// Only for the very first node of an initial analysis: if that commit does not
				// touch the default branch, it is also added to the default branch. This gives the
				// default branch a root node. The counter increment makes the condition false from
				// then on.
				if (isInInitialAnalysisAndShouldIncludeDefaultBranch(
						latestContainedTimestampByBranch, relevantEntriesFound,
						branchNames)) {
					relevantEntriesFound += 1;
					buildCommitTreeNode(commitTree, logEntry, defaultBranchName);
				}

				for (String branchName : branchNames) {
					// An entry counts as already in the tree for a branch when its timestamp is
					// not newer than that branch's latest contained timestamp.
					if (logEntryWasProcessed(logEntry, branchName,
							latestContainedTimestampByBranch)) {
						continue;
					}
					relevantEntriesFound += 1;
					buildCommitTreeNode(commitTree, logEntry, branchName);
				}
			}
		}
		// False tells the caller the node limit was reached and more log entries may remain.
		return false;
	}

	/**
	 * Returns whether we are in the initial analysis and no branches affected
	 * in the commit tree root node.
	 */
	private boolean isInInitialAnalysisAndShouldIncludeDefaultBranch(
			Map<String, Long> latestContainedTimestampByBranch,
			int relevantEntriesFound, Set<String> branchNames) {
		return isInitialAnalysis(latestContainedTimestampByBranch,
				relevantEntriesFound)
				&& isBranchNameIncludedOrDefaultBranch(defaultBranchName)
				&& !branchNames.contains(defaultBranchName);
	}

	/** Returns whether we are in the initial analysis where no commit was performed yet. */
	private static boolean isInitialAnalysis(
			Map<String, Long> latestContainedTimestampByBranch,
			int relevantEntriesFound) {
		return latestContainedTimestampByBranch.isEmpty()
				&& relevantEntriesFound == 0;
	}

	/**
	 * Special case for initial scan to include the actual first commit. Since
	 * the repository root might contain changes outside the scanned branch
	 * before the actual branch start date, the real first commit might be
	 * later and we therefore cannot use the {@link #startTimestamp} directly.
	 *
	 * @param maxLogSize
	 *            The maximum number of nodes to be added to the Tree.
	 */
	private List<SvnChangeEntry> getFirstLogEntries(int maxLogSize)
			throws RepositoryException {
		Optional<SVNLogEntry> firstLogEntryByRevision = SVNUtils
				.getFirstLogEntry(repository, startTimestamp);
		if (!firstLogEntryByRevision.isPresent()) {
			return Collections.emptyList();
		}
		long timestamp = firstLogEntryByRevision.get().getDate().getTime();
		// The first commit's timestamp serves as both the scan position and the lower bound for
		// this query.
		return repositoryView.getNextLogEntries(timestamp, timestamp,
				maxLogSize);
	}

	/** Add a node to the commit tree with the given information. */
	private void buildCommitTreeNode(ICommitTree commitTree,
			SvnChangeEntry logEntry, String branchName)
					throws RepositoryException {

		List<CommitTreeRevision> parentRevisions = new ArrayList<>(
				determineParentRevisions(logEntry, branchName, commitTree));

		addMergeParents(parentRevisions, logEntry, branchName, commitTree);

		CommitTreeRevision revision = new CommitTreeRevision(
				logEntry.getCompositeRevision(), branchName);

		commitTree.addNode(revision, logEntry.getTimestamp(), parentRevisions,
				logger::warn);
	}

	/**
	 * Check if this log entry was already included in the commit tree. In SVN,
	 * each log entry can only affect one branch but may do this with multiple
	 * paths.
	 *
	 * @param latestContainedTimestampByBranch
	 *            Map of branch names to timestamps of the latest commit on that
	 *            branch in the CommitTree.
	 */
	private static boolean logEntryWasProcessed(SvnChangeEntry logEntry,
			String branchName,
			Map<String, Long> latestContainedTimestampByBranch) {

		Long timestamp = latestContainedTimestampByBranch.get(branchName);
		return timestamp != null
				&& timestamp >= logEntry.getTimestamp();
	}

	/** Determine the head commit timestamp for each of the given branches. */
	private Map<String, Long> determineLatestTimestampByBranch(
			Collection<String> branchNames) throws RepositoryException {

		List<String> allPaths = CollectionUtils.map(branchNames,
				branchName -> buildBranchAwarePath("", branchName));

		Map<String, Long> pathToLatestTimestamp = repositoryView
				.getHeadTimestamp(allPaths);

		Map<String, Long> latestTimestampByBranch = new HashMap<>();
		for (Entry<String, Long> entry : pathToLatestTimestamp.entrySet()) {
			String branchName = splitToBranchNameAndPath(entry.getKey())
					.getFirst();
			latestTimestampByBranch.put(branchName, entry.getValue());
		}

		return latestTimestampByBranch;
	}

	/**
	 * Determine the timestamp in the repository up to which we want to scan.
	 * Note that if multiple branches are affected by a SVN log entry, this will
	 * also be repeated for each branch name.
	 *
	 * @param latestContainedTimestampByBranch
	 *            Map for each branch to the relevant timestamp. If the map is
	 *            empty, this indicates that the initial log entry should be
	 *            scanned, which requires special treatment.
	 */
	private static OptionalLong determineNextScanTimestamp(
			Map<String, Long> latestContainedTimestampByBranch,
			Map<String, Long> latestTimestampInRepoByBranch) {

		if (latestContainedTimestampByBranch.isEmpty()) {
			// With no branch in the tree yet, scanning starts at the earliest timestamp.
			return OptionalLong.of(1);
		}

		List<Long> nextScanTimestamps = new ArrayList<>();
		for (Entry<String, Long> entry : latestContainedTimestampByBranch
				.entrySet()) {
			long repoHeadTimestamp = latestTimestampInRepoByBranch
					.get(entry.getKey());

			// don't include into the log calls if branch contains head (or no
			// commit)
			if (entry.getValue() < repoHeadTimestamp
					|| (repoHeadTimestamp == -1
							&& entry.getValue() < System.currentTimeMillis())) {
				// +1 because we process exactly one SVN commit in one
				// SvnrepositoryConnection.getNextLogEntries call
				nextScanTimestamps.add(entry.getValue() + 1);
			}
		}

		// iteration order is arbitrary, so this should be consistent
		return nextScanTimestamps.stream().mapToLong(x -> x).min();
	}

	/**
	 * Determine parent nodes which a given svn log entry must be linked to. If
	 * this was a fork, the parent will be the source of the fork. Otherwise,
	 * the latest previous commit on the same branch is picked as parent.
	 *
	 * @param branchName
	 *            The branch under which {@link #logEntry} is being processed.
	 * @param commitTree
	 *            The commit tree into which this entry will eventually be
	 *            inserted after resolving the parent revisions.
	 * @return The previous revision if one was found. Multiple parent nodes
	 *         mean that files were copied from various other branches.
	 */
	private List<CommitTreeRevision> determineParentRevisions(
			SvnChangeEntry logEntry, String branchName, ICommitTree commitTree)
					throws RepositoryException {

		// in this case the commit tree entry must be linked to forked commit in
		// the origin branch
		Set<String> originBranchNames = new HashSet<>();
		Set<CommitDescriptor> originCommits = new HashSet<>();
		boolean hadEntriesWithoutOrigin = false;
		if (branchingEnabled) {
			for (RepositoryChangeInfo entry : logEntry.getAffectedPaths()
					.extractSecondList()) {
				if (entry.getOriginPath() != null) {
					originCommits.add(entry.getOriginCommit());
					originBranchNames.add(splitToBranchNameAndPath(
							entry.getOriginPath()).getFirst());
				} else if (entry.getChangeType() != ERepositoryChangeType.DELETE) {
					hadEntriesWithoutOrigin = true;
				}
			}
		}

		// TODO Should we somehow Indicate to the user that edge
		// cases (no svn:mergeinfo, deleted svn:mergeinfo, multiple source
		// branches, source branch)
		// reduce tracking accuracy by warning once?
		if (branchingEnabled && !hadEntriesWithoutOrigin
				&& originBranchNames.size() == 1
				&& !originBranchNames.contains(branchName)) {
			return resolveOriginRevision(CollectionUtils.getAny(originBranchNames),
					CollectionUtils.getAny(originCommits), commitTree);
		}

		// default link strategy without origin to the most recent commit
		String latestContained = commitTree.getLatestContainedRevisionByBranch()
				.get(branchName);
		if (latestContained == null) {
			return Collections.emptyList();
		}

		return Collections.singletonList(
				new CommitTreeRevision(latestContained, branchName));
	}

	/**
	 * Add an origin parent (fork or merge in single-source branches) to the
	 * relevant CommitTree node and find the revision in the commit tree from
	 * which this node originated from.
	 *
	 * @param originBranchName
	 *            The source branch of the fork or merge.
	 * @param originCommit
	 *            The descriptor of the commit which caused the origin change.
	 * @param commitTree
	 *            The commit tree into which this entry will eventually be
	 *            inserted after resolving the parent revisions.
	 * @return The latest node in the source branch at or before the origin
	 *         commit for this set of changes.
	 */
	private List<CommitTreeRevision> resolveOriginRevision(String originBranchName,
			CommitDescriptor originCommit, ICommitTree commitTree) {

		Optional<String> originRevision = Optional.empty();
		// Origin commits before the start timestamp cannot be in the tree, so such a fork gets no
		// parent and becomes a root node.
		if (originCommit.getTimestamp() >= startTimestamp) {
			originRevision = commitTree.resolveLatestRevisionBefore(
					originBranchName, originCommit.getTimestamp());
		}

		if (!originRevision.isPresent()) {
			return Collections.emptyList();
		}

		CommitTreeRevision parentRevision = new CommitTreeRevision(
				originRevision.get(), originBranchName);
		return Collections.singletonList(parentRevision);
	}

	/**
	 * Link additional merge parents to the CommitTree node, based on the
	 * svn:mergeinfo-differences in the current commit.
	 *
	 * To create a serialized commit tree, there is exactly one chosen "real"
	 * parent which constitutes the bulk branch change, whereas all further
	 * parents are just informational.
	 *
	 * @param branchName
	 *            The branch that will be added to the {@link #commitTree}.
	 * @param commitTree
	 *            The commit tree into which this entry will eventually be
	 *            inserted after resolving the parent revisions.
	 */
	private void addMergeParents(List<CommitTreeRevision> parentRevisions,
			SvnChangeEntry logEntry, String branchName, ICommitTree commitTree)
					throws RepositoryException {

		// Root nodes get no merge parents either.
		if (parentRevisions.isEmpty()) {
			return;
		}

		String workingCopyPath = SvnExternalTarget.trimSlashes(
				buildBranchAwarePath("", branchName));

		// Merge info is read only when the branch's own root directory was modified in this
		// commit, since that is where svn:mergeinfo lives.
		if (branchingEnabled
				&& logEntry.getRootRepoModifiedDirectories()
						.contains(workingCopyPath)) {

			SVNDiffClient diffClient = repositoryView.getClientManager()
					.getDiffClient();

			try {
				SVNURL path = repository.getLocation()
						.appendPath(workingCopyPath, false);

				Map<SVNURL, SVNMergeRangeList> mergeInfos = diffClient
						.doGetMergedMergeInfo(path,
								SVNRevision.create(logEntry.getRevision()));

				if (mergeInfos == null) {
					return;
				}

				Map<SVNURL, SVNMergeRangeList> oldMergeInfos = getOldMergeInfos(
						logEntry, diffClient, path);

				processMergeInfosAndUpdateParentRevisions(mergeInfos,
						oldMergeInfos, branchName, parentRevisions, commitTree,
						logEntry);

			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
		}
		// add parent if merge-info is missing but the folder existed in the
		// last revision
		else if (!CollectionUtils
				.map(parentRevisions, revision -> revision.getBranchName())
				.contains(branchName)
				&& SVNUtils.directoryExists(workingCopyPath,
						logEntry.getRevision() - 1, repository)) {

			String latestContained = commitTree
					.getLatestContainedRevisionByBranch().get(branchName);
			if (latestContained == null) {
				return;
			}
			CommitTreeRevision latestContainedRevision = new CommitTreeRevision(
					latestContained, branchName);
			parentRevisions.clear();
			parentRevisions.add(latestContainedRevision);
		}
	}

	/**
	 * Compare the current mergeInfo to the old mergeInfos and for each
	 * difference in the max revision find the entry in the commitTree and add
	 * it to parentRevisions.
	 *
	 * @param mergeInfos
	 *            The current (new) merge infos.
	 * @param oldMergeInfos
	 *            The merge infos from the previous SVN revision.
	 * @param branchName
	 *            The branch that will be added to the {@link #commitTree}.
	 * @param parentRevisions
	 *            The list into which new merge parents will be added.
	 * @param commitTree
	 *            The commit tree into which this entry will eventually be
	 *            inserted after resolving the parent revisions.
	 * @param logEntry
	 *            The entry being processed.
	 */
	private void processMergeInfosAndUpdateParentRevisions(
			Map<SVNURL, SVNMergeRangeList> mergeInfos,
			Map<SVNURL, SVNMergeRangeList> oldMergeInfos, String branchName,
			List<CommitTreeRevision> parentRevisions, ICommitTree commitTree,
			SvnChangeEntry logEntry) throws RepositoryException {
		for (SVNURL url : mergeInfos.keySet()) {

			// A source whose merged ranges grew is treated as a new merge. For example, an old
			// maximum of 120 and a new one of 135 means revisions 121 to 135 were merged in.
			long currentMaxValue = getMaxRevision(mergeInfos.get(url));
			long oldMaxValue = getMaxRevision(oldMergeInfos.get(url));
			// TODO Currently additional merge entries from
			// different source will only be added for the first commit (in time
			// -> revision) which contains them because we compare with the
			// previous commit and not the most recent commit within the commit
			// tree. Technically this could make the analysis less accurate when
			// larger batches of commits are processed but we expect this to be
			// negligible Could be fixed by finding the latest common change for
			// each path via commitNearby, this needs more thought.
			if (currentMaxValue > oldMaxValue) {

				Optional<String> mergeBranchName = computeMergeBranchName(url,
						logEntry, branchName);

				if (!mergeBranchName.isPresent()
						|| branchName.equals(mergeBranchName.get())) {
					continue;
				}

				// TODO This is quite naive but should work
				// since we expect merges to usually be a happen-after of
				// branches and we do not need the fully correct as long as we
				// create a valid parent/child relation. Proposal: The parent
				// could be * the newest commit from source where lCA is the
				// newest commit on target
				// where lCA is the latest common Ancestor at the time of either
				// commit
				for (long svnRevision = currentMaxValue; svnRevision > oldMaxValue; svnRevision--) {
					CommitTreeRevision commitTreeRevision = new CommitTreeRevision(
							repositoryView
									.resolveMainRepositoryRevision(svnRevision),
							mergeBranchName.get());
					if (commitTree.nodeExists(commitTreeRevision)) {
						parentRevisions.add(commitTreeRevision);
						break;
					}
				}
			}
		}
	}

	/**
	 * Converts {@code url} to a branch name. If that fails, logs a warning and
	 * returns an {@link Optional#empty()}.
	 */
	private Optional<String> computeMergeBranchName(SVNURL url,
			SvnChangeEntry logEntry, String branchName) {
		// The URL becomes a path relative to the repository location. The appended separator lets
		// the split find a branch name even when the URL points at a branch root:
		// "branches/feature" + "/" yields ("feature", "").
		String relativePath = StringUtils.stripPrefix(url.toDecodedString(),
				repository.getLocation().toDecodedString() + SEPARATOR);
		try {
			// we embed in a directory to use the splitToBranchNameAndPath helper
			return Optional.of(
					splitToBranchNameAndPath(relativePath + SEPARATOR).getFirst());
		} catch (RepositoryException e) {
			logger.warn("Encountered invalid merge path '" + url
					+ "' in merge infos on branch " + branchName
					+ " from log entry " + logEntry);
			return Optional.empty();
		}
	}

	/**
	 * Calculates the old merge infos from the previous SVN revision. Returns an
	 * empty map when the merge data cannot be found for whatever reason.
	 */
	private static Map<SVNURL, SVNMergeRangeList> getOldMergeInfos(
			SvnChangeEntry logEntry, SVNDiffClient diffClient, SVNURL path) {
		// catch exception in case the svn:mergeinfo was deleted in the
		// current revision and thus cannot be found in the old revision
		// which would cause an exception
		Map<SVNURL, SVNMergeRangeList> oldMergeInfos = null;
		try {
			// A failure here is treated as missing merge info. The resulting empty map gives every
			// source an old maximum of 0, so all of its ranges count as new.
			oldMergeInfos = diffClient.doGetMergedMergeInfo(path,
					SVNRevision.create(logEntry.getRevision() - 1));
		} catch (SVNException e) {
			// Nothing to do here since mergeInfos is null and thus oldMergeInfos
			// is set to an empty map
		}
		if (oldMergeInfos == null) {
			oldMergeInfos = new HashMap<>();
		}
		return oldMergeInfos;
	}

	/**
	 * Returns the maximum end revision of the given range list, or zero if the
	 * range list is null or empty.
	 */
	private static long getMaxRevision(SVNMergeRangeList mergeRangeList) {
		// Null and empty range lists both yield 0, so any merged range is larger than "nothing
		// merged".
		if (mergeRangeList == null) {
			return 0;
		}
		return mergeRangeList.getRangesAsList().stream()
				.mapToLong(range -> range.getEndRevision()).max().orElse(0);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateLiveBranches(ICommitTree commitTree)
			throws RepositoryException {

		Set<String> allBranches = new HashSet<>();
		// The default branch is always live, even with branching disabled or when it is missing
		// from the branches directory.
		allBranches.add(defaultBranchName);

		if (branchingEnabled) {
			try {
				allBranches.addAll(CollectionUtils
						.filter(determineBranchesOnHead(),
								this::isBranchNameIncluded));
			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
		}
		commitTree.setLiveBranchNames(allBranches);
	}

	/**
	 * Returns a list of all branches on the head revision of the configured
	 * scanning branch. These are the branches that are currently "alive".
	 */
	private List<String> determineBranchesOnHead() throws SVNException {
		List<String> branches = new ArrayList<>();
		SVNUtils.runWithRetry(() -> {
			List<SVNDirEntry> entries = new ArrayList<>();
			// Revision -1 lists the head revision. Only directory entries below the branches
			// directory count as branches.
			repository.getDir(BRANCHES_DIR_NAME, -1, null,
					SVNDirEntry.DIRENT_KIND, entries);
			branches.addAll(CollectionUtils.filterAndMap(entries,
					entry -> entry.getKind() == SVNNodeKind.DIR,
					SVNDirEntry::getName));
		}, e -> logger.warn("Failed to retrieve branches! Retrying.", e),
				(e) -> {
					throw e;
				});
		return branches;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return SVNUtils.getSVNRepositoryLocation(repository);
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision,
			CommitTreeRevision parentRevision) throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView.getLogEntry(revision.getRevision());

		if (logEntry == null) {
			logger.error("Could not find SvnChangeEntry for revision " + revision);
			// A missing log entry yields null rather than an exception.
			return null;
		}

		RepositoryChangeSet changeSet = createChangeSet(revision, logEntry);

		PairList<String, RepositoryChangeInfo> affectedPaths = logEntry
				.getAffectedPaths();
		for (int i = 0; i < affectedPaths.size(); i++) {
			Pair<String, String> branchNameAndPath = splitToBranchNameAndPath(
					affectedPaths.getFirst(i));
			// With branching, only paths on the revision's own branch go into the change set;
			// changes to other branches in the same commit are skipped.
			if (branchingEnabled
					&& !branchNameAndPath.getFirst().equals(revision.getBranchName())) {
				continue;
			}
			String path = branchNameAndPath.getSecond();
			insertChangeInfo(path, affectedPaths.getSecond(i), changeSet);
		}
		return changeSet;
	}

	/** Create a change set for the given log entry. */
	private RepositoryChangeSet createChangeSet(CommitTreeRevision revision,
			SvnChangeEntry logEntry) {
		return new RepositoryChangeSet(revision.getRevision(),
				revision.getBranchName(), logEntry.getTimestamp(),
				logEntry.getAuthor(), logEntry.getMessage(), codePatternSupport,
				startTimestamp);
	}

	/** Insert a changes info into a given change set. */
	private void insertChangeInfo(String path, RepositoryChangeInfo changeInfo,
			RepositoryChangeSet changeSet) throws RepositoryException {
		if (changeInfo.getOriginPath() == null) {
			changeSet.addChange(path, changeInfo.getChangeType());
		} else {
			Pair<String, String> originBranchNameAndPath = splitToBranchNameAndPath(
					changeInfo.getOriginPath());
			String originPath = originBranchNameAndPath.getSecond();
			// The origin is recorded by the origin path's branch and the origin commit's
			// timestamp, with the path made relative to that branch.
			CommitDescriptor originCommit = new CommitDescriptor(
					originBranchNameAndPath.getFirst(),
					changeInfo.getOriginCommit().getTimestamp());
			changeSet.addChange(path, changeInfo.getChangeType(), originPath,
					originCommit);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision)
			throws RepositoryException {
		Set<String> paths = repositoryView.crawl(
				buildBranchAwarePath("", revision.getBranchName()),
				revision.getRevision());

		// SolmeRio requires relative paths
		return new HashSet<>(
				CollectionUtils.mapWithException(paths, path -> splitToBranchNameAndPath(path).getSecond()));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision)
			throws RepositoryException {
		return repositoryView.getContent(
				CollectionUtils.map(paths,
						path -> buildBranchAwarePath(path, revision.getBranchName())),
				revision.getRevision());
	}

	/** Builds a composite path with a prefix for the branch name. */
	private String buildBranchAwarePath(String path, String branchName) {
		// Examples: without branching, "src/A.java" stays unchanged. On the default branch it
		// becomes defaultBranchName + "/src/A.java". On branch "feature" it becomes
		// "branches/feature/src/A.java". An empty path gives the branch root with a trailing
		// separator.
		if (!branchingEnabled) {
			return path;
		} else if (defaultBranchName.equals(branchName)) {
			return defaultBranchName + SEPARATOR + path;
		} else {
			return BRANCHES_DIR_NAME + SEPARATOR + branchName
					+ SEPARATOR + path;
		}
	}

	/**
	 * Splits {@code path} into a pair (branchName, newPath). Only allows paths
	 * relative to the main branch entry point.
	 */
	private Pair<String, String> splitToBranchNameAndPath(String path)
			throws RepositoryException {
		// Examples: "branches/feature/src/A.java" gives ("feature", "src/A.java"), and
		// "branches/feature" gives ("feature", ""). The default branch name alone, without a
		// separator, and any other top-level directory are rejected.
		if (!branchingEnabled) {
			return new Pair<>(defaultBranchName, path);
		}

		int index = path.indexOf(SEPARATOR);
		if (index < 0) {
			throw new RepositoryException(
					"Invalid branching path (missing separator): " + path);
		}

		String head = path.substring(0, index);

		if (defaultBranchName.equals(head)) {
			return new Pair<>(defaultBranchName, path.substring(index + 1));
		} else if (!BRANCHES_DIR_NAME.equals(head)) {
			throw new RepositoryException(
					"Invalid branching path (must start with " + defaultBranchName
							+ " or " + BRANCHES_DIR_NAME + ": " + path);
		}

		// else: we have a branch name -> split again
		path = path.substring(index + 1);
		index = path.indexOf(SEPARATOR);

		if (index < 0) {
			return new Pair<>(path, "");
		}
		return new Pair<>(path.substring(0, index), path.substring(index + 1));
	}

	/**
	 * Returns whether the computed path should be included in the crawler
	 * outcome. If branching is enabled, it's expected that paths start either
	 * with the main branch entry point or the `branches` branching directory.
	 */
	private boolean isPathIncluded(String path) throws RepositoryException {
		if (!branchingEnabled) {
			return isIncluded(path);
		} else if (!isBranchRelevantPath(path)) {
			return false;
		} else {
			Pair<String, String> parts = splitToBranchNameAndPath(path);
			return isBranchNameIncludedOrDefaultBranch(parts.getFirst())
					&& isIncluded(parts.getSecond());
		}
	}

	/**
	 * Whether {@code path} can contain subpaths which match the code pattern.
	 * Normally, this method should only be used as recursion-stop heuristic.
	 */
	private boolean canSubPathsBeIncluded(String path) {
		if (!branchingEnabled) {
			return codePatternSupport.canSubPathsBeIncluded(path);
		} else if (!path.contains(SEPARATOR)) {
			return true;
		} else if (!isBranchRelevantPath(path)) {
			return false;
		}

		try {
			Pair<String, String> parts = splitToBranchNameAndPath(path);
			return isBranchNameIncludedOrDefaultBranch(parts.getFirst())
					&& codePatternSupport.canSubPathsBeIncluded(parts.getSecond());
		} catch (RepositoryException e) {
			// Invalid paths end the recursion instead of failing the crawl.
			logger.debug("Obtained invalid path which we do not crawl deeper: " + path,
					e);
			return false;
		}
	}

	/**
	 * Returns whether the path is relative to the default branch or inside the
	 * branches directory.
	 */
	private boolean isBranchRelevantPath(String path) {
		return path.startsWith(defaultBranchName + SEPARATOR)
				|| path.startsWith(BRANCHES_DIR_NAME + SEPARATOR);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws RepositoryException {
		try {
			repositoryView.close();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		repository.closeSession();
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView.getLogEntry(revision.getRevision());
		return new Pair<>(logEntry.getAuthor(), logEntry.getMessage());
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldCacheContent() {
		// Content is cached for SVN connections.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String getRevisionIdentifier(CommitTreeRevision revision) {
		// The identifier combines the repository location with the revision's string form.
		return SVNUtils.getSVNRepositoryLocation(repository)
				+ revision.toString();
	}
}
