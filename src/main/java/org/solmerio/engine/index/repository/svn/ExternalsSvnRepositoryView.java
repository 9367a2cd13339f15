package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCClient;

/**
 * This implementation of {@link org.solmerio.engine.index.repository.IRepositoryView} for Subversion provides SVN
 * externals support. External path is defined as the subversion path that is specified by the svn:externals property.
 */
public class ExternalsSvnRepositoryView extends SvnRepositoryViewBase {

	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/** Constructor */
	public ExternalsSvnRepositoryView(SVNRepository repository,
			IPredicateWithException<String, RepositoryException> isPathIncluded, Predicate<String> canSubPathsBeIncluded,
			Function<String, Optional<String>> branchNameExtractor, SvnLogCacheIndex logCacheIndex,
			IncludeExcludeAntPatternSupport externalsPatternSupport, ILogger logger) {
		super(repository, isPathIncluded, canSubPathsBeIncluded, branchNameExtractor, logCacheIndex, logger);
		this.externalsPatternSupport = externalsPatternSupport;
	}

	/**
	 * Returns the next log entries in the remote repository that have timestamps at least <code>nextScanTimestamp</code>
	 * . If <code>startTimestamp</code> is later than <code>nextScanTimestamp</code>, the <code>startTimestamp</code> is
	 * used instead.
	 * <p>
	 * The number of returned entries will be at most <code>maximumChunkSize</code>.
	 * <p>
	 * If there are still log entries after the last element of the returned list, this method has to be called for the
	 * timestamp of the next entry after the last one in the list to continue the scan process at a later point. If a
	 * non-empty list is returned, this means that there are log entries between the timestamps
	 * <code>nextScanTimestamp</code> and the timestamp of the last returned entry.
	 * 
	 * @see org.solmerio.engine.index.repository.IRepositoryView#getNextLogEntries(long, long, int)
	 */
	@Override
	public List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
			throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Starting getNextLogEntries (" + nextScanTimestamp + ", startTimestamp: " + startTimestamp + ")");
		bootstrapLogIndexIfNeeded(startTimestamp);
		long timestamp = Math.max(nextScanTimestamp, startTimestamp);
		try {
			List<SvnChangeEntry> result = logCacheIndex.getPersistedEntries(timestamp);
			if (result.size() >= maximumChunkSize) {
				// The cache alone fills the chunk, so nothing is loaded remotely and nothing is
				// persisted in this call. The copy detaches the result from the cached list's
				// sublist view.
				return new ArrayList<>(result.subList(0, maximumChunkSize));
			}

			if (!result.isEmpty()) {
				// Persisted entries already cover everything up to and including the last returned
				// timestamp. Remote loading therefore resumes one millisecond later, so that entry
				// is not fetched again. For example, a last persisted entry at 1000 makes the
				// remote scan start at 1001.
				timestamp = CollectionUtils.getLast(result).getTimestamp() + 1;
			}

			List<SvnChangeEntry> addedEntries = getAddedEntriesAfter(timestamp, result, maximumChunkSize);
			// Only newly discovered entries are persisted. Entries that came from the cache are
			// already stored.
			logCacheIndex.persistChangeEntries(addedEntries);
			logger.debug("Finished getNextLogEntries (" + monitor.stop() + "ms)");
			return result;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns new entries until the desired maximum chunk size is reached and adds them to the provided list. The
	 * entries are updated according to the change to the external state. The entries are also returned to be inserted
	 * into the database.
	 */
	private List<SvnChangeEntry> getAddedEntriesAfter(long startTimestamp, List<SvnChangeEntry> result,
			int maximumChunkSize) throws RepositoryException {
		SvnExternalsInfo externalInfos = loadExternalInfos(startTimestamp);
		// The queues are built with the start timestamp minus one. This is because entries before
		// the given timestamp are ignored, and the entry exactly at the start timestamp must still
		// be included.
		List<SvnLogQueue> logQueues = buildLogQueues(externalInfos, startTimestamp - 1);

		List<SvnChangeEntry> addedEntries = new ArrayList<>();
		while (result.size() < maximumChunkSize) {
			Optional<SvnChangeEntry> next = extractNextLogEntry(logQueues);
			if (!next.isPresent()) {
				break;
			}
			SvnChangeEntry entry = next.get();
			PairList<SvnExternalTarget, SvnExternalTarget> externalsChanges = externalInfos.updateFromLogEntry(entry);
			if (!externalsChanges.isEmpty()) {
				// Changes are applied to the entry before it is added to the results. That way the
				// synthetic ADD, DELETE and EDIT paths of the external become part of this entry.
				handleExternalChanges(externalInfos, entry, externalsChanges);
				// A changed externals definition changes which repositories and paths are tracked.
				// The queues are rebuilt from the updated state, starting at this entry's
				// timestamp, so later entries reflect the new external layout. Entries already
				// taken from the old queues stay in the result.
				logQueues = buildLogQueues(externalInfos, entry.getTimestamp());
			}
			addedEntries.add(entry);
			result.add(entry);
		}

		return addedEntries;
	}

	/** Invalidates the index and handles each external configuration change. */
	private void handleExternalChanges(SvnExternalsInfo externalInfos, SvnChangeEntry entry,
			PairList<SvnExternalTarget, SvnExternalTarget> externalsChanges) throws RepositoryException {
		Set<String> affectedRepositoryRoots = new HashSet<>();

		for (int j = 0; j < externalsChanges.size(); j++) {
			handleExternalChange(externalsChanges.getFirst(j), externalsChanges.getSecond(j), entry, externalInfos,
					affectedRepositoryRoots);
		}
		updateLogCacheIndexAfterExternalsChange(externalInfos, entry, affectedRepositoryRoots);
	}

	/**
	 * Returns the current external state as {@link SvnExternalsInfo}. May load data from the persistence layer.
	 */
	private SvnExternalsInfo loadExternalInfos(long timestamp) throws RepositoryException {
		SvnExternalsInfo externalInfos;
		try {
			externalInfos = logCacheIndex.getExternalInfos(timestamp);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
		return externalInfos;
	}

	/** Builds the initial index if necessary. */
	private void bootstrapLogIndexIfNeeded(long startTimestamp) throws RepositoryException {
		try {
			if (logCacheIndex.isEmpty()) {
				bootstrapLogIndex(startTimestamp);
			}
		} catch (SVNException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Updates the persisted index after an external configuration change.
	 */
	private void updateLogCacheIndexAfterExternalsChange(SvnExternalsInfo externalInfos, SvnChangeEntry entry,
			Set<String> affectedRepositoryRoots) throws RepositoryException {
		try {
			// Information from this timestamp on is invalidated, but only for the affected
			// repository roots. It is then rewritten with the new externals state and this entry,
			// so later reads see the updated layout. Keep this order: inserting before
			// invalidating would have the new data wiped.
			logCacheIndex.invalidateInformationStartingFrom(entry.getTimestamp(), affectedRepositoryRoots);
			logCacheIndex.insertExternalInfos(entry.getTimestamp(), externalInfos);
			logCacheIndex.insertLogEntries(Collections.singletonList(entry));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Entry point for the creation and deletion of external paths. */
	private void handleExternalChange(SvnExternalTarget oldTarget, SvnExternalTarget newTarget, SvnChangeEntry entry,
			SvnExternalsInfo externalInfos, Set<String> affectedRepositoryRoots) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Starting handleExternalChange (" + oldTarget + ", newTarget: " + newTarget + ", entry" + entry
				+ ")");
		// A change pair always has at least one side. A null old target means an addition, and a
		// null new target means a removal.
		CCSMAssert.isFalse(oldTarget == null && newTarget == null, "May not map null to null!");
		try {
			if (newTarget == null) {
				processDeletedExternal(oldTarget, entry, affectedRepositoryRoots)
						.forEach(p -> entry.addChange(p, ERepositoryChangeType.DELETE, null, null));
			} else if (oldTarget == null) {
				processAddedExternal(newTarget, entry, externalInfos, affectedRepositoryRoots)
						.forEach(p -> entry.addChange(p, ERepositoryChangeType.ADD, null, null));
			} else {
				List<String> deletedPaths = processDeletedExternal(oldTarget, entry, affectedRepositoryRoots);
				List<String> addedPaths = processAddedExternal(newTarget, entry, externalInfos, affectedRepositoryRoots);
				// When an external is re-pointed, paths present both before and after are reported
				// as edits rather than as a delete plus an add.
				updateEntryFromAddedAndDeletedPaths(deletedPaths, addedPaths, entry);
			}
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}

		logger.debug("Finished handleExternalChange (" + monitor.stop() + "ms)");
	}

	/**
	 * Adds the added and deleted paths to the change entry. Paths that appear in both the deleted and the added lists
	 * are handled as edits.
	 */
	private static void updateEntryFromAddedAndDeletedPaths(List<String> deletedPaths, List<String> addedPaths,
			SvnChangeEntry entry) {

		// Each path gets exactly one change type. Paths found only in the old target are deletes,
		// paths found only in the new one are adds, and paths found in both are edits.
		CollectionUtils.differenceSet(deletedPaths, addedPaths)
				.forEach(p -> entry.addChange(p, ERepositoryChangeType.DELETE, null, null));

		CollectionUtils.differenceSet(addedPaths, deletedPaths)
				.forEach(p -> entry.addChange(p, ERepositoryChangeType.ADD, null, null));

		CollectionUtils.intersectionSet(addedPaths, deletedPaths)
				.forEach(p -> entry.addChange(p, ERepositoryChangeType.EDIT, null, null));
	}

	/**
	 * Handles the deletion of a surely non-null <code>deletedTarget</code>.
	 */
	private List<String> processDeletedExternal(SvnExternalTarget deletedTarget, SvnChangeEntry entry,
			Set<String> affectedRepositoryRoots) throws RepositoryException, SVNException {
		affectedRepositoryRoots.add(deletedTarget.getRepositoryRoot());
		long revision = resolveExternalRevision(entry.getCompositeRevision(), deletedTarget);
		if (!deletedTarget.hasFixedRevision() && deletedTarget.getRepositoryRoot().equals(entry.getRepositoryRoot())) {
			// Outside a fixed pin, the entry that removes an external from its own repository
			// names the first revision without the external's content. Stepping back one revision
			// crawls the last state where the content still existed, so the deleted file paths can
			// be listed.
			revision -= 1;
		}
		SVNRepository rootRepository = getOrCreateRepository(deletedTarget.getRepositoryRoot());
		String basePath = deletedTarget.getRepositorySuffix();
		if (SVNUtils.fileExists(basePath, revision, rootRepository)) {
			// If a single file was assigned as an external, then we check whether the local
			// path would have been included.
			if (isPathIncluded.test(deletedTarget.getLocalPath())) {
				return Collections.singletonList(deletedTarget.getLocalPath());
			} else {
				return Collections.emptyList();
			}
		} else {
			Set<String> deletedPaths = crawl(rootRepository, basePath, revision, repositoryExecutor,
					p -> isPathIncluded.test(deletedTarget.resolveServerToWcPath(p)),
					p -> canSubPathsBeIncluded.test(deletedTarget.resolveServerToWcPath(p)), logger);
			return CollectionUtils.map(deletedPaths, p -> deletedTarget.resolveServerToWcPath(p));
		}
	}

	/** Handles the addition of a new external path. */
	private List<String> processAddedExternal(SvnExternalTarget newTarget, SvnChangeEntry entry,
			SvnExternalsInfo externalInfos, Set<String> affectedRepositoryRoots)
					throws RepositoryException, SVNException {
		// The discovered list starts with the new target itself, followed by the externals nested
		// within it.
		List<SvnExternalTarget> addedTargets = discoverExternalsRecursively(newTarget, entry.getTimestamp());
		affectedRepositoryRoots.addAll(CollectionUtils.map(addedTargets, SvnExternalTarget::getRepositoryRoot));

		// Peek into the log queues of the added targets so that their log information is loaded.
		List<SvnLogQueue> queues = buildLogQueues(new SvnExternalsInfo(addedTargets), entry.getTimestamp() - 1);
		for (SvnLogQueue queue : queues) {
			queue.peekEntry();
		}

		List<String> result = new ArrayList<>(crawl(newTarget.getLocalPath(), entry.getCompositeRevision(),
				addedTargets));

		// The new target itself is removed here because the state update for the entry has already
		// registered it. Only its nested externals are added to the externals state.
		addedTargets.remove(newTarget);
		externalInfos.addTargets(addedTargets);
		return result;
	}

	/**
	 * Builds configured {@link SvnLogQueue}s for all unique repository roots. Entries before <code>timestamp</code> are
	 * ignored.
	 */
	private List<SvnLogQueue> buildLogQueues(SvnExternalsInfo externalInfos, long timestamp)
			throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Starting buildLogQueues (" + externalInfos + ", timestamp: " + timestamp + ")");
		ListMap<String, SvnExternalTarget> rootRepoToTargets = externalInfos.asRootRepoToTargetsWithoutFixedRevisions();
		List<String> allExternalWcPaths = externalInfos.getAllExternalWcPaths();

		List<SvnLogQueue> logQueues = new ArrayList<>();
		for (String repositoryRoot : rootRepoToTargets.getKeys()) {
			PerformanceMonitor innerMonitor = PerformanceMonitor.create(false);
			logger.debug("\t new SvnLogQueue (" + repositoryRoot + ")");
			logQueues.add(new SvnLogQueue(repositoryRoot, getOrCreateRepository(repositoryRoot),
					rootRepoToTargets.getCollection(repositoryRoot), allExternalWcPaths, logCacheIndex, timestamp,
					externalsPatternSupport, repositoryExecutor, logger, isPathIncluded, canSubPathsBeIncluded,
					branchNameExtractor));
			logger.debug("\t Finished new SvnLogQueue (" + innerMonitor.stop() + "ms)");
		}
		logger.debug("Finished buildLogQueues (" + monitor.stop() + "ms)");
		return logQueues;
	}

	/**
	 * Extracts the next log entry from the provided list of log queues. This is done by peeking at all log queues and
	 * extracting the entry with the smallest timestamp. Returns an empty optional if all queues are empty.
	 */
	private Optional<SvnChangeEntry> extractNextLogEntry(List<SvnLogQueue> logQueues) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Starting extractNextLogEntry");
		// Long.MAX_VALUE only serves as a starting value. It cannot decide the choice, because the
		// first non-empty queue overrides it.
		long minTimestamp = Long.MAX_VALUE;
		SvnLogQueue bestQueue = null;
		for (SvnLogQueue logQueue : logQueues) {
			// The first non-empty queue is always taken as a starting candidate. When timestamps
			// are equal, the earlier queue in the list wins, because the comparison is strict.
			if (!logQueue.isEmpty() && (bestQueue == null || logQueue.peekEntry().getTimestamp() < minTimestamp)) {
				minTimestamp = logQueue.peekEntry().getTimestamp();
				bestQueue = logQueue;
			}
		}

		logger.debug("Finished extractNextLogEntry (" + monitor.stop() + "ms)");
		if (bestQueue != null) {
			return Optional.of(bestQueue.pollEntry());
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Bootstrap index by retrieving the SVN externals recursively and persisting them.
	 */
	private void bootstrapLogIndex(long startTimestamp) throws RepositoryException, SVNException, StorageException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Bootstrapping Log Index...");
		String repositoryRoot = SVNUtils.determineRepositoryRoot(mainRepository, true).toDecodedString();
		String repositorySuffix = mainRepository.getLocation().toDecodedString().replace(repositoryRoot, "");

		SvnExternalsInfo externalInfos = new SvnExternalsInfo();
		externalInfos.addTargets(discoverExternalsRecursively(
				new SvnExternalTarget("", repositoryRoot, repositorySuffix, 0L), startTimestamp));

		// The bootstrapped externals state is stored at timestamp 1, so every later scan timestamp
		// finds it as the current state.
		logCacheIndex.insertExternalInfos(1L, externalInfos);
		logger.debug("Finished bootstrap (" + monitor.stop() + "ms)");
	}

	/**
	 * Discovers external paths recursively.
	 */
	private List<SvnExternalTarget> discoverExternalsRecursively(SvnExternalTarget startTarget, long timestamp)
			throws RepositoryException, SVNException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Starting discoverExternalsRecursively (" + startTarget + ", timestamp: " + timestamp + ")");
		// Externals are discovered breadth-first. Each nested external is queued with its parent's
		// local path as a prefix, so local paths stay relative to the main working copy.
		Queue<SvnExternalTarget> externals = new LinkedList<>();
		externals.add(startTarget);

		List<SvnExternalTarget> result = new ArrayList<>();

		while (!externals.isEmpty()) {
			processNextExternal(timestamp, externals, result);
		}
		logger.debug("Finished discoverExternalsRecursively (" + monitor.stop() + "ms)");
		return result;
	}

	/**
	 * Reads next external path from the queue and adds it to the result list. If the target is not a file at the given
	 * timestamp, newly discovered svn:externals are added to the queue.
	 */
	private void processNextExternal(long timestamp, Queue<SvnExternalTarget> externals,
			List<SvnExternalTarget> result) throws RepositoryException, SVNException {
		SvnExternalTarget target = externals.poll();
		// Every polled target is recorded, including the start target and single-file externals.
		result.add(target);
		SVNRepository repository = getOrCreateRepository(target.getRepositoryRoot());
		// Each external may live in another repository with its own revision numbers. The
		// timestamp is therefore mapped to that repository's revision.
		long localStartRevision = SVNUtils.getRevisionForTimestamp(repository, timestamp);

		PerformanceMonitor extMonitor = PerformanceMonitor.create(false);

		// A single file cannot define further externals.
		if (SVNUtils.fileExists(target.getRepositorySuffix(), localStartRevision, repository)) {
			return;
		}

		logger.debug(
				"\t Starting getExternalsRemote (target:" + target + ", localStartRevision: " + localStartRevision + ")");
		List<SvnExternalTarget> newExternals = SvnExternalsRetriever.getExternalsRemote(target.getLocalPath(),
				repository, target.getRepositorySuffix(), localStartRevision, true, repositoryExecutor,
				externalsPatternSupport, canSubPathsBeIncluded, logger);
		for (SvnExternalTarget newExternal : newExternals) {
			externals.add(newExternal.copyWithPrefixedLocalPath(target.getLocalPath()));
		}
		logger.debug("\t Finished getExternalsRemote (" + extMonitor.stop() + "ms)." + " Remaining: " + externals.size());
	}

	/**
	 * Returns the latest timestamp of each path. If the path does not exist <code>-1</code> is returned.
	 * 
	 * @see org.solmerio.engine.index.repository.IRepositoryView#getHeadTimestamp(java.util.List)
	 */
	@Override
	public Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Starting getHeadTimestamp (" + paths + ")");
		SVNWCClient wcClient = clientManager.getWCClient();
		try {
			Collection<SvnExternalTarget> externalTargets = logCacheIndex.getLatestExternalInfos().getAll();
			Map<String, Long> result = new HashMap<>();
			for (String path : paths) {
				result.put(path, getHeadTimestampForPath(path, externalTargets, wcClient));
			}
			logger.debug("Finished getHeadTimestamp (" + monitor.stop() + "ms)");
			return result;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Retrieves the latest timestamp at which the path has been modified. */
	private long getHeadTimestampForPath(String path, Collection<SvnExternalTarget> externalTargets, SVNWCClient wcClient)
			throws RepositoryException {
		// The main path's own commit time is the baseline. Non-fixed externals below the path can
		// only raise it, because the maximum is taken.
		long result = -1;
		try {
			result = getTimestampForPath(wcClient, path);
		} catch (SVNException e) {
			// An illegal URL means the path does not exist natively in the main repository. In
			// that case -1 is returned, without looking at externals.
			if (isIllegalUrlException(e)) {
				// Wir haben keinen nativen Pfad
				return -1;
			} else {
				throw new RepositoryException(e);
			}
		}
		for (SvnExternalTarget target : externalTargets) {
			// Paths with fixed revisions can not contain a newer timestamp and unrelated
			// paths may be skipped because this method is only concerned with the provided
			// path.
			if (isFixedRevisionOrUnrelatedTarget(path, target)) {
				continue;
			}
			try {
				SVNURL remotePath = getOrCreateRepository(target.getRepositoryRoot()).getLocation()
						.appendPath(target.getRepositorySuffix(), false);
				SVNInfo externalEntry = wcClient.doInfo(remotePath, SVNRevision.HEAD, SVNRevision.HEAD);
				result = Math.max(result, externalEntry.getCommittedDate().getTime());
			} catch (SVNException e) {
				// An external whose location cannot be resolved is skipped rather than failing the
				// whole lookup.
				if (isIllegalUrlException(e)) {
					continue;
				} else {
					throw new RepositoryException(e);
				}
			}
		}
		return result;
	}

	/** Returns <code>true</code> if the error code is {@link SVNErrorCode#RA_ILLEGAL_URL} */
	private static boolean isIllegalUrlException(SVNException e) {
		return e.getErrorMessage().getErrorCode() == SVNErrorCode.RA_ILLEGAL_URL;
	}

	/**
	 * Returns <code>true</code> if the external target has a fixed revision or does not lie below the given (non-empty)
	 * path.
	 */
	private static boolean isFixedRevisionOrUnrelatedTarget(String path, SvnExternalTarget target) {
		return target.hasFixedRevision()
				|| (!StringUtils.isEmpty(path) && !target.getLocalPath().startsWith(StringUtils.ensureEndsWith(path, "/")));
	}

	/**
	 * Returns the local time and date of the latest commit to a certain path.
	 */
	private long getTimestampForPath(SVNWCClient wcClient, String path) throws SVNException {
		SVNInfo entry = wcClient.doInfo(mainRepository.getLocation().appendPath(path, false), SVNRevision.HEAD,
				SVNRevision.HEAD);
		return entry.getCommittedDate().getTime();
	}

	/**
	 * Returns the log entry for the given cache key. If a log entry is not available for the given revision, a
	 * {@link RepositoryException} is thrown.
	 * 
	 * @see org.solmerio.engine.index.repository.IRepositoryView#getLogEntry(java.lang.String)
	 */
	@Override
	public SvnChangeEntry getLogEntry(String compositeRevision) throws RepositoryException {
		Pair<Long, String> revisionAndRepository = SvnChangeEntry.parseCompositeRevision(compositeRevision);
		try {
			return logCacheIndex.getRepositoryLog(revisionAndRepository.getSecond(), revisionAndRepository.getFirst());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Clients of this method need to ensure that this leads to uniform paths. Moreover, if this method returns a path,
	 * clients can assume that it is a valid file path (not a folder).
	 * 
	 * @see org.solmerio.engine.index.repository.IRepositoryView#crawl(java.lang.String, java.lang.String)
	 */
	@Override
	public Set<String> crawl(String path, String compositeRevision) throws RepositoryException {
		return crawl(path, compositeRevision, getExternalInfos(compositeRevision).getAll());
	}

	/** Retrieves all files within the given path. */
	private Set<String> crawl(String path, String compositeRevision, Collection<SvnExternalTarget> externalTargets)
			throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Starting crawl (" + path + ", revision:  " + compositeRevision + ", targets:" + externalTargets
				+ ")");
		Set<String> result = new HashSet<>();

		for (SvnExternalTarget target : externalTargets) {
			String localPath = target.getLocalPath();
			String basePath;

			// The path lies inside this external, so only the matching sub-tree of the external's
			// repository path is crawled.
			if (isSameOrSubPath(path, localPath)) {
				// If our path is a subfolder of the external path we can assume that we are
				// interested in all files below this path.
				basePath = UniformPathUtils.concatenate(SvnExternalTarget.trimSlashes(target.getRepositorySuffix()),
						SvnExternalTarget.trimSlashes(StringUtils.stripPrefix(path, localPath)));
			} else if (isSameOrSubPath(localPath, path)) {
				// If our path is a parent of the external path we can assume that we are
				// interested in all files below this path.
				basePath = target.getRepositorySuffix();
			} else {
				continue;
			}
			crawInExternalTarget(basePath, compositeRevision, target, result);
		}
		logger.debug("Finished crawl (" + monitor.stop() + "ms)");
		return result;
	}

	/** Returns <code>true</code> if <code>path</code> equals <code>parentPath</code> or lies below it. */
	private static boolean isSameOrSubPath(String path, String parentPath) {
		return parentPath.isEmpty() || path.equals(parentPath)
				|| path.startsWith(StringUtils.ensureEndsWith(parentPath, "/"));
	}

	/** Crawls inside the external target. */
	private void crawInExternalTarget(String basePath, String compositeRevision, SvnExternalTarget target,
			Set<String> result) throws RepositoryException {
		try {
			SVNRepository rootRepository = getOrCreateRepository(target.getRepositoryRoot());
			long revision = resolveExternalRevision(compositeRevision, target);
			// A base path that is itself a file is reported directly, after mapping it to its
			// working copy path. Crawling it would not list it.
			if (SVNUtils.fileExists(basePath, revision, rootRepository)) {
				String fullPath = target.resolveServerToWcPath(basePath);
				if (isPathIncluded.test(fullPath)) {
					result.add(fullPath);
				}
			} else {
				Set<String> localResult = crawl(rootRepository, basePath, revision, repositoryExecutor,
						p -> isPathIncluded.test(target.resolveServerToWcPath(p)),
						p -> canSubPathsBeIncluded.test(target.resolveServerToWcPath(p)), logger);
				result.addAll(CollectionUtils.map(localResult, p -> target.resolveServerToWcPath(p)));
			}
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the corresponding {@link BinaryContentAccessor}. */
	@Override
	protected BinaryContentAccessor getBinaryContentAccessor(String path, String compositeRevision)
			throws RepositoryException {
		SvnExternalsInfo externalInfos = getExternalInfos(compositeRevision);
		// The target whose local path matches the given path best decides which repository, server
		// path and revision the content is read from.
		SvnExternalTarget target = externalInfos.getBestMatchingTarget(path);
		return new BinaryContentAccessor(getOrCreateRepository(target.getRepositoryRoot()),
				target.resolveWcToServerPath(path), resolveExternalRevision(compositeRevision, target));
	}

	/**
	 * Retrieves the {@link SvnExternalsInfo} for the provided <code>compositeRevision</code>.
	 */
	private SvnExternalsInfo getExternalInfos(String compositeRevision) throws RepositoryException {
		long timestamp = getLogEntry(compositeRevision).getTimestamp();
		try {
			return logCacheIndex.getExternalInfos(timestamp);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the local revision for the provided <code>target</code> at the timestamp relating to
	 * <code>compositeRevision</code>.
	 */
	private long resolveExternalRevision(String compositeRevision, SvnExternalTarget target)
			throws RepositoryException {
		// Pinned externals always use their fixed revision, whatever the requested revision.
		if (target.hasFixedRevision()) {
			return target.getFixedRevision();
		}

		long timestamp = getLogEntry(compositeRevision).getTimestamp();
		try {
			// Timestamp-to-revision lookups are cached per repository root. A miss asks the server
			// once and stores the answer for later calls.
			Optional<Long> exactRevision = logCacheIndex.getRevisionForExactTimestamp(target.getRepositoryRoot(),
					timestamp);
			if (exactRevision.isPresent()) {
				return exactRevision.get();
			}

			long revision = SVNUtils.getRevisionForTimestamp(getOrCreateRepository(target.getRepositoryRoot()), timestamp);
			logCacheIndex.insertTimestampToRevisionMapping(timestamp, revision, target.getRepositoryRoot());
			return revision;
		} catch (StorageException | SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String resolveMainRepositoryRevision(long revision) throws RepositoryException {
		try {
			return SvnChangeEntry.createCompositeRevision(revision,
					SVNUtils.determineRepositoryRoot(mainRepository, true).toDecodedString() + "/");
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

}
