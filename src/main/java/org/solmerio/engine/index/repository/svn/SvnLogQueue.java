package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.StringLengthComparator;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * A queue for the log entries from an SVN repository from a given point in time. When asked for an entry with
 * {@link #peekEntry()} or {@link #pollEntry()} this queue will retrieve the next log entry from SVN if needed.
 */
public class SvnLogQueue {

	/** Max number of log entries to query at once. */
	private static final int LOG_QUERY_SIZE = 200;

	/**
	 * Pattern used to extract the path information from the error message of an exception thrown if a certain file is
	 * missing in a certain revision during a log lookup.
	 */
	private static final Pattern FILE_NOT_FOUND_PATH_PATTERN = Pattern.compile("path '([^']*)'");

	/** The root URL for the SVN repository. */
	private final String repositoryRoot;

	/** A repository that is connected to the location specified by {@link #repositoryRoot}. */
	private final SVNRepository rootRepository;

	/**
	 * The path that has to be cut off to map SVN paths to internal fully qualified paths, or <code>null</code>,
	 * if no cut off is needed.
	 */
	private final String pathCutOffPrefix;

	/** The targets (including external) in this repository. */
	private final List<SvnExternalTarget> externalTargets;

	/** All known external working copy paths. */
	private final List<String> allExternalWcPaths;

	/** Index that caches the log entries. */
	private final SvnLogCacheIndex logCacheIndex;

	/** Tests if certain paths should be part of the repository view. */
	private final IPredicateWithException<String, RepositoryException> isPathIncluded;

	/** Extracts the branch name from a local path, if there is one. */
	private final Function<String, Optional<String>> branchNameExtractor;

	/** Tests whether traversal into a tree should continue once its root has been found to match. */
	private final Predicate<String> canSubPathsBeIncluded;

	/** Whether the SVN log has been exhausted, i.e. no further entries could be fetched. */
	private boolean logExhausted = false;

	/**
	 * The last revision retrieved from the SVN repository. This can either come from the cache of previous log entries
	 * or from the SVN repository.
	 */
	private long lastRevision;

	/** Change entries that are ready to be returned by this queue. */
	private final Deque<SvnChangeEntry> entries = new LinkedList<>();

	/**
	 * These are log entries that have been retrieved from SVN, but not yet converted to {@link #entries}. The
	 * conversion to change entries is rather time consuming, so we want to be lazy about it and only do it if
	 * requested.
	 */
	private final Deque<SVNLogEntry> unprocessedEntries = new LinkedList<>();

	/**
	 * Support class for handling SVN externals. Externals are only handled if this is not <code>null</code>.
	 */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/**
	 * Executor which executes SVN functions on (multiple) threads.
	 */
	private final SvnRepositoryExecutor repositoryExecutor;

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public SvnLogQueue(String repositoryRoot, SVNRepository rootRepository, List<SvnExternalTarget> externalTargets,
			List<String> allExternalWcPaths, SvnLogCacheIndex logCacheIndex, long timestamp,
			IncludeExcludeAntPatternSupport externalsPatternSupport, SvnRepositoryExecutor repositoryExecutor,
			ILogger logger, IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor)
			throws RepositoryException {
		this.repositoryRoot = repositoryRoot;
		this.rootRepository = rootRepository;
		this.pathCutOffPrefix = determinePathCutOffPrefix();
		this.externalTargets = externalTargets;
		this.allExternalWcPaths = allExternalWcPaths;
		this.logCacheIndex = logCacheIndex;
		this.lastRevision = loadCachedEntriesAndGetLastRevision(repositoryRoot, rootRepository, logCacheIndex,
				timestamp);
		this.externalsPatternSupport = externalsPatternSupport;
		this.repositoryExecutor = repositoryExecutor;
		this.logger = logger;
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.branchNameExtractor = branchNameExtractor;
	}

	/**
	 * Gets the part of the repository location beyond the real repository root, or <code>null</code> if the location
	 * is the real root.
	 */
	private String determinePathCutOffPrefix() throws RepositoryException {
		try {
			SVNURL realRepositoryRoot = rootRepository.getRepositoryRoot(false);
			// Passing false returns the cached root, which may still be null; only then is the
			// server asked with true.
			if (realRepositoryRoot == null) {
				realRepositoryRoot = rootRepository.getRepositoryRoot(true);
			}
			String rootRepositoryLocation = rootRepository.getLocation().toDecodedString();
			String realRepositoryRootLocation = realRepositoryRoot.toDecodedString();
			if (realRepositoryRootLocation.equals(rootRepositoryLocation)) {
				return null;
			}
			// For example, a location ending in /repo/project under the real root /repo yields the
			// prefix /project, which is later stripped from changed paths.
			return StringUtils.stripPrefix(rootRepositoryLocation, realRepositoryRootLocation);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Loads all cached entries from the {@link #logCacheIndex} and returns the last known revision.
	 * Cached entries will only be considered if their timestamp is after the given timestamp.
	 *
	 * <p>
	 * If there are no cached entries, the revision of the given timestamp in the given repository is returned. The
	 * assumption here is that the first entry will be after or at the timestamp.
	 */
	private long loadCachedEntriesAndGetLastRevision(String repositoryRoot, SVNRepository rootRepository,
			SvnLogCacheIndex logCacheIndex, long timestamp) throws RepositoryException {
		try {

			// A negative origin revision from the index is clamped to 0, and 0 also serves below
			// as the marker that no mapping was cached yet.
			long lastKnownRevision = Math.max(0, logCacheIndex.getOriginRevisionForTimestamp(repositoryRoot, timestamp));

			// Only cached entries strictly newer than the timestamp are queued; an entry exactly
			// at the timestamp is excluded.
			entries.addAll(CollectionUtils.filter(logCacheIndex.getLogEntriesAfter(repositoryRoot, lastKnownRevision),
					e -> e.getTimestamp() > timestamp));

			if (!entries.isEmpty()) {
				// Cached entries are assumed to be in ascending revision order, so the last one
				// decides where fetching from SVN resumes.
				return entries.getLast().getRevision();
			}

			long lastRevision = SVNUtils.getRevisionForTimestamp(rootRepository, timestamp);

			// The timestamp mapping is stored only when none existed, so an existing mapping is
			// never overwritten.
			if (lastKnownRevision == 0) {
				logCacheIndex.insertTimestampToRevisionMapping(timestamp, lastRevision, repositoryRoot);
			}

			return lastRevision;
		} catch (StorageException | SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns <code>true</code> if there are no more entries in the log.
	 * 
	 * @see #pollEntry()
	 */
	public boolean isEmpty() throws RepositoryException {
		ensureEntries();
		return entries.isEmpty();
	}

	/**
	 * Retrieves the next log entry to process, but does not remove it from the queue.
	 * 
	 * @throws RepositoryException
	 *             thrown if the log entries cannot be fetched from repository
	 * @see #pollEntry()
	 */
	public SvnChangeEntry peekEntry() throws RepositoryException {
		ensureEntries();
		return entries.peek();
	}

	/**
	 * Retrieves the next log entry to process.
	 * 
	 * @throws RepositoryException
	 *             thrown if the log entries cannot be fetched from repository
	 * @see #peekEntry()
	 */
	public SvnChangeEntry pollEntry() throws RepositoryException {
		ensureEntries();
		return entries.poll();
	}

	/**
	 * This method ensures that there are elements left in {@link #entries}. If needed, elements will be retrieved from
	 * the SVN repository.
	 */
	private void ensureEntries() throws RepositoryException {
		// Once logExhausted is set it is never reset, so a queue that has run dry will not see
		// revisions committed afterwards.
		if (!entries.isEmpty() || logExhausted) {
			return;
		}

		ensureUnprocessedEntries();
		if (!unprocessedEntries.isEmpty()) {
			// Only one log entry is converted per call; the rest stay raw so that the costly
			// conversion happens only for entries that are actually requested.
			SvnChangeEntry newEntry = convertLogEntryToChangeEntry(unprocessedEntries.poll());
			entries.add(newEntry);
			try {
				// Each converted entry is written to the cache right away, so a later queue
				// created for the same repository picks it up in
				// loadCachedEntriesAndGetLastRevision.
				logCacheIndex.insertLogEntries(Collections.singletonList(newEntry));
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
		}
	}

	/**
	 * Fills the {@link #unprocessedEntries} if possible (i.e. if relevant entries can be fetched from the SVN
	 * repository). This method iterates over revision ranges and sets {@link #logExhausted} if nothing could be
	 * fetched.
	 */
	private void ensureUnprocessedEntries() throws RepositoryException {
		if (!unprocessedEntries.isEmpty()) {
			// everything below is only called if there are no unprocessed entries
			return;
		}

		long startRevision = lastRevision + 1;

		try {
			long latestRevision = rootRepository.getLatestRevision();
			long endRevision;
			for (; startRevision <= latestRevision; startRevision = endRevision + 1) {
				// The range is inclusive at both ends, so each query spans up to LOG_QUERY_SIZE +
				// 1 revisions; with lastRevision 1000 the first query covers 1001 to 1201 and the
				// next one starts at 1202.
				endRevision = Math.min(startRevision + LOG_QUERY_SIZE, latestRevision);
				String[] allSubPaths = CollectionUtils.toArray(
						CollectionUtils.map(externalTargets, SvnExternalTarget::getRepositorySuffix), String.class);

				List<SVNLogEntry> svnEntries = new ArrayList<>();
				// The returned end may be lower than requested when a sub path vanished inside the
				// range, so the loop resumes right after the part actually covered instead of
				// skipping revisions.
				endRevision = collectLogEntries(startRevision, endRevision, allSubPaths, svnEntries);

				if (!svnEntries.isEmpty()) {
					unprocessedEntries.addAll(svnEntries);
					// Advancing lastRevision here, before conversion, keeps the next fetch from
					// re-reading revisions that are still waiting in unprocessedEntries.
					lastRevision = unprocessedEntries.getLast().getRevision();
					return;
				}
			}
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}

		// nothing added => log is exhausted!
		logExhausted = true;
	}

	/**
	 * This method collects the relevant log entries from SVN, returning the queried endRevision.
	 * The collection of the log entries may fail if one of the sub paths does not exist in the queried range, since
	 * SVN then throws an exception.
	 * In that case other means are required to query the log entries, see
	 * {@link #collectLogEntriesWithTimestampAdjustment}.
	 *
	 * @param svnEntries
	 *            this parameter is for outputting the queried SVN log entries.
	 * @return The queried endRevision
	 */
	private long collectLogEntries(long startRevision, long endRevision, String[] allSubPaths,
			List<SVNLogEntry> svnEntries) throws SVNException {
		try {

			// Entries without author or date are dropped here, since the conversion to change
			// entries dereferences the date.
			svnEntries.addAll(CollectionUtils.filter(rootRepository.log(allSubPaths, null, startRevision, endRevision,
					true, false), SvnLogQueue::isCompleteEntry));

			return endRevision;

		} catch (SVNException svnException) {
			// A subpath did not exist in the repository within the query range. We then query the head revision
			// for every external target path and adjust the end revision so that the queried targets exist.
			return collectLogEntriesWithTimestampAdjustment(startRevision, endRevision, allSubPaths, svnEntries);
		}
	}

	/**
	 * Checks if a log entry is not <code>null</code> and has both author and date set.
	 *
	 * This method is supposed to be used in conjunction with filters to prevent objects without enough information
	 * from being processed further.
	 *
	 * @see org.solmerio.lib.commons.collections.CollectionUtils#filter
	 * @param entry the log entry that should be checked.
	 * @return true if all relevant fields are filled with non-<code>null</code> values.
	 */
	private static boolean isCompleteEntry(SVNLogEntry entry) {
		return entry != null && entry.getAuthor() != null && entry.getDate() != null;
	}

	/**
	 * This method collects the relevant log entries from SVN, which is less efficient than {@link #collectLogEntries}
	 * since in a separate step the head revisions of the sub paths have to be queried for the adjusted endRevision.
	 * Additionally, log entries are only fetched for the sub paths that exist in the queried range.
	 *
	 * @return The adjusted endRevision
	 */
	private long collectLogEntriesWithTimestampAdjustment(long startRevision, long endRevision, String[] allSubPaths,
			List<SVNLogEntry> svnEntries) throws AssertionError, SVNException {
		List<String> subPaths = new ArrayList<>();
		List<Future<Pair<Long, SVNException>>> headRevisionFutures = new ArrayList<>();

		long queryEndRevision = endRevision;
		for (String subPath : allSubPaths) {
			// Head revisions are looked up concurrently; queryEndRevision is a copy because the
			// lambda needs an effectively final value while endRevision is lowered below.
			headRevisionFutures.add(repositoryExecutor.submit(repository ->
					determineHeadRevision(subPath, startRevision, queryEndRevision,
							repository), rootRepository));
		}
		for (int i = 0; i < allSubPaths.length; i++) {
			/* We could set an endRevision for each subPath individually,
			 * but for simplicity we take the minimum head revision of all sub paths. */
			Pair<Long, SVNException> headRevisionAndException;
			try {
				headRevisionAndException = headRevisionFutures.get(i).get();
			} catch (InterruptedException | ExecutionException e) {
				// Interruption and execution failures are turned into an AssertionError, so
				// callers never see them as checked exceptions.
				throw new AssertionError("Unexpected interruption: " + e.getMessage(), e);
			}
			if (headRevisionAndException.getSecond() != null) {
				// Failures inside the worker are passed back as the pair's second value and
				// rethrown here on the calling thread.
				throw headRevisionAndException.getSecond();
			}
			long headRevision = headRevisionAndException.getFirst();
			// A head revision of -1 marks a path missing at startRevision; such paths are left out
			// of the query entirely and do not lower the end revision.
			if (headRevision >= startRevision) {
				// Taking the minimum over all paths keeps every queried path existing through the
				// whole range; for heads 1150 and 1180 with a requested end of 1200, the range
				// ends at 1150.
				endRevision = Math.min(endRevision, headRevision);
				subPaths.add(allSubPaths[i]);
			}
		}

		retrieveAndFillSVNLogEntriesForSubPaths(startRevision, endRevision, svnEntries, subPaths);

		return endRevision;
	}

	/**
	 * This method retrieves all SVN Log entries for the given subPaths from SVN
	 * and fills the third parameter with the result. If entries cannot be retrieved because a subPath is not
	 * found, that subPath is removed and SVN is queried again with the remaining subPaths until the query
	 * succeeds or has been executed with no subPaths.
	 *
	 * @param startRevision lowest revision to query the entries
	 * @param endRevision highest revision to query the entries
	 * @param svnEntries list to add the retrieved entries
	 * @param subPaths repository subPaths to query
	 */
	private void retrieveAndFillSVNLogEntriesForSubPaths(long startRevision, long endRevision,
														 List<SVNLogEntry> svnEntries, List<String> subPaths) throws SVNException {
		boolean wasExecutedWithEmptyPaths = false;

		while (!wasExecutedWithEmptyPaths) {
			try {
				// The flag is set before the query, so a query with no paths left runs exactly
				// once and then the loop ends either by success or by rethrowing.
				if (subPaths.isEmpty()) {
					wasExecutedWithEmptyPaths = true;
				}

				List<SVNLogEntry> result = CollectionUtils.filter(
						rootRepository.log(
						CollectionUtils.toArray(subPaths, String.class),
						null, startRevision, endRevision, true, false),
						SvnLogQueue::isCompleteEntry);
				svnEntries.addAll(result);
				break;
			} catch (SVNException e) {
				// Only not-found errors lead to dropping a path and retrying; every other error
				// ends the retry loop.
				if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
					removeUnknownSubPathIfPossible(subPaths, e);
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * This method removes the subPath that caused an SVNException from a list of subPaths if the matching subPath
	 * was encountered within the exception message by the defined {@link #FILE_NOT_FOUND_PATH_PATTERN}.
	 *
	 * @param subPaths list of subPaths
	 * @param e the SVN Exception with error code FS_NOT_FOUND
	 */
	private void removeUnknownSubPathIfPossible(List<String> subPaths, SVNException e) throws SVNException {
		Matcher matcher = FILE_NOT_FOUND_PATH_PATTERN.matcher(e.getErrorMessage().getFullMessage());
		if (!matcher.find()) {
			logger.error("File not found at revision, but could not match the path in the error description. Bailing out!", e);
			// Without a matched path nothing could be removed, and retrying would fail in the same
			// way forever, so the error is rethrown.
			throw e;
		}
		String path = matcher.group(1);
		String trimmedPath = SvnExternalTarget.trimSlashes(path);
		// The same holds when the reported path is not among the queried ones: each retry has to
		// shrink the list, or the loop would never end.
		if (!subPaths.remove(trimmedPath)) {
			logger.error("Could not find " + trimmedPath + " in subpaths: " + subPaths, e);
			throw e;
		}
		logger.warn("File not found at revision, skipping!", e);
	}

	/**
	 * Determine the last revision (up to endRevision) in which a specific sub path can be found.
	 *
	 * @return the determined revision, or -1 if the path does not exist at the start revision
	 */
	private static long determineHeadRevision(String path, long startRevision, long endRevision,
			SVNRepository repository) throws SVNException {
		// A null info means the path is absent at startRevision, reported as -1 so the caller
		// leaves that path out.
		if (repository.info(path, startRevision) == null) {
			return -1;
		}

		// Search downwards from the end revision with shrinking steps.
		for (long result = endRevision; result > startRevision;
		     result -= Math.max(1, (result - startRevision) / 2)) {
			if (repository.info(path, result) != null) {
				return result;
			}
		}
		// When no probe above startRevision finds the path, startRevision itself is known to hold
		// it from the first check.
		return startRevision;
	}

	/** Converts an SVN log entry to a {@link SvnChangeEntry}. */
	private SvnChangeEntry convertLogEntryToChangeEntry(SVNLogEntry logEntry) throws RepositoryException {
		SvnChangeEntry changeEntry = new SvnChangeEntry(logEntry.getRevision(), repositoryRoot,
				logEntry.getDate().getTime(), logEntry.getAuthor(), StringUtils.emptyIfNull(logEntry.getMessage()));
		Map<?, ?> changedPaths = logEntry.getChangedPaths();
		try {
			// Longer paths are handled first so that entries for nested paths are attached before
			// those of their parent directories.
			for (String changedPath : getSortedChangedPaths(changedPaths)) {

				attachPathToChangeSet(changeEntry, logEntry,
						adjustLogEntryPath((SVNLogEntryPath) changedPaths.get(changedPath)));
			}
			return changeEntry;
		} catch (SVNException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * If necessary (see {@link #pathCutOffPrefix}), this method will adjust an {@link SVNLogEntryPath} to fix
	 * problems with the paths returned by SVN. Otherwise, the path is returned as is.
	 */
	private SVNLogEntryPath adjustLogEntryPath(SVNLogEntryPath logEntryPath) {
		if (pathCutOffPrefix == null) {
			return logEntryPath;
		}
		String copyPath = null;
		// A null copy path must stay null, since stripping could leave an empty string that breaks
		// the conversion.
		if (logEntryPath.getCopyPath() != null) { // setting the copyPath to the empty string breaks the conversion!
			copyPath = StringUtils.stripPrefix(logEntryPath.getCopyPath(), pathCutOffPrefix);
		}
		return new SVNLogEntryPath(StringUtils.stripPrefix(logEntryPath.getPath(), pathCutOffPrefix),
				logEntryPath.getType(), copyPath, logEntryPath.getCopyRevision(), logEntryPath.getKind());
	}

	/**
	 * Returns the changed paths sorted by descending length.
	 * 
	 * @param changedPaths the mapping of changed entries by path
	 */
	private static List<String> getSortedChangedPaths(Map<?, ?> changedPaths) {
		List<String> stringPaths = CollectionUtils.map(changedPaths.keySet(), String::valueOf);

		// Sort by descending length of path,
		// so that e.g. "a/b/c" comes before "a/b"
		return CollectionUtils.sort(stringPaths, new StringLengthComparator().reversed());
	}

	/**
	 * Attaches an SVN entry to the change set (recursively if needed, e.g., for new or deleted directories).
	 */
	private void attachPathToChangeSet(SvnChangeEntry changeEntry, SVNLogEntry logEntry, SVNLogEntryPath logEntryPath)
			throws SVNException, StorageException, RepositoryException {
		long revision = logEntry.getRevision();
		char change = logEntryPath.getType();
		String serverPath = logEntryPath.getPath();

		// A deleted directory no longer exists in its own revision, so the directory check and
		// crawl use the revision before.
		if (change == 'D'
				&& SVNUtils.isDirectory(logEntryPath, revision - 1, rootRepository)) {
			attachPathsFromDirectoryDelete(serverPath, logEntry, changeEntry);
			updateExternalsForDeletedDirectory(changeEntry, serverPath);
		} else if (change == 'A'
				&& SVNUtils.isDirectory(logEntryPath, revision, rootRepository)) {
			// A directory added without a copy source has no content to crawl yet, so it is
			// handled like a modified directory with no earlier externals.
			if (logEntryPath.getCopyPath() != null) {
				// copied directory -> recurse
				attachPathsFromDirectoryAdd(logEntry, logEntryPath, changeEntry);
				updateExternalsForAddedDirectory(changeEntry, serverPath, revision);
			} else {
				// common modification
				handleModifiedDirectory(changeEntry, serverPath, revision, true);
			}
		} else if (change == 'M'
				&& SVNUtils.isDirectory(logEntryPath, revision, rootRepository)) {
			handleModifiedDirectory(changeEntry, serverPath, revision, false);
		} else if (change == 'R'
				&& SVNUtils.isDirectory(logEntryPath, revision, rootRepository)) {
			handleReplacedDirectory(changeEntry, serverPath, revision, logEntry, logEntryPath);
		} else {
			handleFile(changeEntry, revision, logEntryPath, rootRepository);
		}
	}

	/**
	 * Handle case where a directory has been replaced, i.e. the ChangeType is REPLACE. If logEntryPath contains
	 * the copyPath, we can queue it as if it has been added.
	 */
	private void handleReplacedDirectory(SvnChangeEntry changeEntry, String serverPath, long revision,
			SVNLogEntry logEntry, SVNLogEntryPath logEntryPath)
			throws SVNException, StorageException, RepositoryException {
		// A replaced directory is first reported as fully deleted, using the tree of the previous
		// revision, before any copied content is added back.
		Set<String> serverPaths = crawl(serverPath, revision - 1);
		addAllPaths(changeEntry, serverPaths, null, null, ERepositoryChangeType.DELETE, -1);

		updateExternalsForDeletedDirectory(changeEntry, serverPath);

		if (logEntryPath.getCopyPath() != null) {
			// copied directory -> recurse
			attachPathsFromDirectoryAdd(logEntry, logEntryPath, changeEntry);
			updateExternalsForAddedDirectory(changeEntry, serverPath, revision);
		}
	}

	/**
	 * Updates the {@link SvnChangeEntry} to account for deletion of the server path. This will simply remove all
	 * externals following the deleted path from the {@code changeEntry}.
	 */
	private void updateExternalsForDeletedDirectory(SvnChangeEntry changeEntry, String serverPath) {
		if (!handleExternals()) {
			return;
		}
		for (SvnExternalTarget target : externalTargets) {
			if (!target.containsServerPath(serverPath)) {
				continue;
			}
			String wcPath = target.resolveServerToWcPath(serverPath);
			for (String externalWcPath : allExternalWcPaths) {
				// Only externals at the deleted directory itself or below it are cleared, not
				// siblings whose name begins with the same text.
				if (wcPath.isEmpty() || externalWcPath.equals(wcPath) || externalWcPath.startsWith(wcPath + "/")) {
					changeEntry.addClearedExternalPath(externalWcPath);
				}
			}
		}
	}

	/**
	 * Updates the {@link SvnChangeEntry} to account for addition of the server path. This will query SVN at the
	 * {@code revision} for <b>all</b> items beneath the {@code serverPath} and add externals for all of them.
	 */
	private void updateExternalsForAddedDirectory(SvnChangeEntry changeEntry, String serverPath, long revision)
			throws SVNException {
		if (!handleExternals()) {
			return;
		}

		for (SvnExternalTarget target : externalTargets) {
			if (!target.containsServerPath(serverPath)) {
				continue;
			}
			String wcPath = target.resolveServerToWcPath(serverPath);

			List<SvnExternalTarget> externals = SvnExternalsRetriever.getExternalsRemote(wcPath, rootRepository,
					serverPath, revision, true, repositoryExecutor, externalsPatternSupport, canSubPathsBeIncluded,
					logger);
			for (SvnExternalTarget external : externals) {
				changeEntry.addAddedExternalTarget(external.copyWithPrefixedLocalPath(wcPath));
			}
		}
	}

	/**
	 * Handle added or modified directory. Records the directory as modified if it belongs to the root target and
	 * updates the externals if {@link #externalsPatternSupport} is not <code>null</code>.
	 */
	private void handleModifiedDirectory(SvnChangeEntry changeEntry, String serverPath, long revision, boolean isAdd)
			throws SVNException {

		String trimmedServerPath = SvnExternalTarget.trimSlashes(serverPath);

		// Only a target with an empty local path counts as the root target; the first match wins.
		Optional<SvnExternalTarget> rootTarget = externalTargets.stream().filter(
				target -> target.getLocalPath().isEmpty() && target.containsServerPath(trimmedServerPath)).findFirst();

		rootTarget.ifPresent(
				target -> changeEntry.addRootRepoModifiedDirectory(target.resolveServerToWcPath(trimmedServerPath)));

		if (handleExternals()) {
			handleExternalsForModifiedDirectory(changeEntry, trimmedServerPath, revision, isAdd);
		}
	}

	/**
	 * Ensures that externals for a modified directory are current after the modification.
	 */
	private void handleExternalsForModifiedDirectory(SvnChangeEntry changeEntry, String serverPath, long revision,
			boolean isAdd) throws SVNException {
		// need to find corresponding external target and query svn:externals for changed property value
		for (SvnExternalTarget target : externalTargets) {
			if (!target.containsServerPath(serverPath)) {
				continue;
			}
			String modifiedWcPath = target.resolveServerToWcPath(serverPath);

			Map<String, SvnExternalTarget> newExternals = getExternals(modifiedWcPath, serverPath, revision);
			Map<String, SvnExternalTarget> oldExternals = new HashMap<>();
			if (!isAdd) {
				// For an add there is no earlier state, so every external of the new revision is
				// reported as added.
				oldExternals = getExternals(modifiedWcPath, serverPath, revision - 1);
			}
			// newly added and possibly changed externals (if LocalPath is the same, but target URL changed)
			Set<String> deletedKeys = CollectionUtils.differenceSet(oldExternals.keySet(),
					newExternals.keySet());
			// Externals kept under the same local path are reported again, so a changed target URL
			// under an unchanged path is still picked up.
			Set<String> addedOrChangedKeys = CollectionUtils.differenceSet(newExternals.keySet(),
					deletedKeys);
			for (String addedOrChanged : addedOrChangedKeys) {
				changeEntry.addAddedExternalTarget(
						newExternals.get(addedOrChanged).copyWithPrefixedLocalPath(modifiedWcPath));
			}

			updateClearedExternalPaths(changeEntry, modifiedWcPath, deletedKeys);
		}
	}

	/**
	 * Updates cleared external paths to account for the deletion.
	 */
	private void updateClearedExternalPaths(SvnChangeEntry changeEntry, String modifiedWorkingCopyPath,
			Set<String> deletedKeys) {
		for (String deleted : deletedKeys) {
			String workingCopyPath = UniformPathUtils.concatenate(modifiedWorkingCopyPath, deleted);
			for (String externalWorkingCopyPath : allExternalWcPaths) {
				if (externalWorkingCopyPath.startsWith(workingCopyPath)) {
					changeEntry.addClearedExternalPath(externalWorkingCopyPath);
				}
			}
		}
	}

	/** Retrieves external from a local path at a given revision. */
	private Map<String, SvnExternalTarget> getExternals(String wcPath, String serverPath, long revision)
			throws SVNException {
		Set<String> seenLocalPaths = new HashSet<>();

		return SvnExternalsRetriever
				.getExternalsRemote(wcPath, rootRepository, serverPath, revision, false, repositoryExecutor,
						externalsPatternSupport, canSubPathsBeIncluded, logger)
				.stream().filter(target -> {
					// When two externals share a local path only the first is kept, since toMap
					// below would otherwise throw on the duplicate key.
					boolean result = seenLocalPaths.add(target.getLocalPath());
					if (!result) {
						logger.warn("Had duplicate externals " + target.getLocalPath() + " for " + wcPath + "@"
								+ revision + ". Ignoring second one!");
					}
					return result;
				}).collect(Collectors.toMap(SvnExternalTarget::getLocalPath, Function.identity()));
	}

	/** Returns <code>true</code> when processing externals. */
	private boolean handleExternals() {
		return externalsPatternSupport != null;
	}

	/** Adds all paths found via the crawler to the queue. */
	private void addAllPaths(SvnChangeEntry changeEntry, Set<String> serverPaths, String newPrefix,
			String originPrefix, ERepositoryChangeType changeType, long originRevision)
			throws StorageException, RepositoryException {

		newPrefix = SvnExternalTarget.trimSlashes(newPrefix);
		originPrefix = SvnExternalTarget.trimSlashes(originPrefix);

		for (String serverPath : serverPaths) {
			String serverOrigin = null;
			// Origins are mapped only when both prefixes are given and the path lies below the new
			// prefix; delete crawls pass null and get no origin.
			if (newPrefix != null && originPrefix != null && serverPath.startsWith(newPrefix)) {
				// if serverPath contains the newPrefix, extract part of serverPath going beyond newPrefix
				serverOrigin = UniformPathUtils.concatenate(originPrefix,
						SvnExternalTarget.trimSlashes(StringUtils.stripPrefix(serverPath, newPrefix)));
			}
			addEntry(changeEntry, changeType, serverPath, serverOrigin, originRevision);
		}
	}

	/** Handles the case that the entry is a file. */
	private void handleFile(SvnChangeEntry changeEntry, long revision, SVNLogEntryPath logEntryPath,
			SVNRepository repository) throws StorageException, RepositoryException {
		String serverPath = logEntryPath.getPath();
		char change = logEntryPath.getType();
		if (change == 'D'
				&& SVNUtils.isFile(logEntryPath, revision - 1, repository)) {
			addEntry(changeEntry, ERepositoryChangeType.DELETE, serverPath, null, -1);
		} else if (SVNUtils.isFile(logEntryPath, revision, repository)) {
			ERepositoryChangeType changeType = ERepositoryChangeType.EDIT;
			// Since && binds tighter than ||, every 'A' counts as an add, while an 'R' counts as
			// an add only if the file did not exist in the revision before.
			if (change == 'A'
					|| change == 'R'
					&& !SVNUtils.fileExists(logEntryPath.getPath(), revision - 1, rootRepository)) {
				changeType = ERepositoryChangeType.ADD;
			}

			String serverOrigin = logEntryPath.getCopyPath();
			long originRevision = -1;
			if (serverOrigin != null) {
				originRevision = logEntryPath.getCopyRevision();
			}

			addEntry(changeEntry, changeType, serverPath, serverOrigin, originRevision);
		}
	}

	/** Adds an element to the element set(s), if it matches the includes. */
	private void addEntry(SvnChangeEntry changeEntry, ERepositoryChangeType changeType, String serverPath,
			String serverOrigin, long originRevision) throws StorageException, RepositoryException {

		serverPath = SvnExternalTarget.trimSlashes(serverPath);
		serverOrigin = SvnExternalTarget.trimSlashes(serverOrigin);

		for (SvnExternalTarget target : externalTargets) {
			if (!target.containsServerPath(serverPath)) {
				continue;
			}

			String localPath = target.resolveServerToWcPath(serverPath);

			// The branch name is recorded even for paths that the include check below then skips.
			branchNameExtractor.apply(localPath).ifPresent(changeEntry::addBranchName);

			if (!isPathIncluded.test(localPath)) {
				// if a path does not start with correct includes, it will never get the right paths: exit early
				continue;
			}

			String localOrigin = null;
			CommitDescriptor originCommit = null;

			if (serverOrigin != null && serverOrigin.startsWith(target.getRepositorySuffix())) {
				// An origin is reported only if the origin revision is already in the log cache;
				// otherwise the change is recorded without an origin.
				SvnChangeEntry originLog = logCacheIndex.getRepositoryLog(repositoryRoot, originRevision);
				if (originLog != null && isPathIncluded.test(target.resolveServerToWcPath(serverOrigin))) {
					localOrigin = target.resolveServerToWcPath(serverOrigin);
					originCommit = CommitDescriptor.createUnbranchedDescriptor(originLog.getTimestamp());
				}
			}
			changeEntry.addChange(localPath, changeType, localOrigin, originCommit);
		}
	}

	/** Attaches all paths that are deleted by the deletion of a directory. */
	private void attachPathsFromDirectoryDelete(String deletedServerPath, SVNLogEntry logEntry,
			SvnChangeEntry changeEntry) throws SVNException, StorageException, RepositoryException {
		Set<String> serverPaths = crawl(deletedServerPath, logEntry.getRevision() - 1);
		addAllPaths(changeEntry, serverPaths, null, null, ERepositoryChangeType.DELETE, -1);
	}

	/**
	 * Attaches all paths that are added by the addition of a directory. The paths are crawled at the current SVN
	 * path and mapped to their origin below the copy path.
	 */
	private void attachPathsFromDirectoryAdd(SVNLogEntry logEntry, SVNLogEntryPath logEntryPath,
			SvnChangeEntry changeEntry) throws SVNException, StorageException, RepositoryException {
		Set<String> serverPaths = crawl(logEntryPath.getPath(), logEntry.getRevision());

		addAllPaths(changeEntry, serverPaths, logEntryPath.getPath(), logEntryPath.getCopyPath(),
				ERepositoryChangeType.ADD, logEntryPath.getCopyRevision());
	}

	/**
	 * Performs repository crawling for the specified path and revision. This variant makes sure that all paths within
	 * external directories are found, using the same include-patterns as for the repository view.
	 */
	private Set<String> crawl(String serverPath, long revision) throws SVNException {
		// This local predicate shadows the field, so crawling descends into every subtree and
		// filtering happens only through isServerPathIncluded.
		Predicate<String> canSubPathsBeIncluded = (path) -> true;
		return SvnRepositoryViewBase.crawl(rootRepository, serverPath,
				revision, repositoryExecutor, this::isServerPathIncluded,
				canSubPathsBeIncluded, logger);
	}

	/** Returns <code>true</code> if the given path is included in the repository view. */
	private boolean isServerPathIncluded(String serverPath) throws RepositoryException {
		for (SvnExternalTarget target : externalTargets) {
			if (target.containsServerPath(serverPath) && isPathIncluded.test(target.resolveServerToWcPath(serverPath))) {
				return true;
			}
		}
		return false;
	}
}
