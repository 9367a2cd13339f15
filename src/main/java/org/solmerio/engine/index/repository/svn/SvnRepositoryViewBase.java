package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/** Base implementation for {@link ISvnRepositoryView}. */
public abstract class SvnRepositoryViewBase implements ISvnRepositoryView {

	/**
	 * Mapping from repository root URL to previously created {@link SVNRepository}
	 * objects. These are either externals (if the main repository has entries which
	 * are pegged at some revision) or source roots (if we allow content access to
	 * contents of branches other than the main branch).
	 */
	private final Map<String, SVNRepository> repositories = new HashMap<>();

	/** The main {@link SVNRepository} which refers to this instance. */
	protected final SVNRepository mainRepository;

	/** Select paths relevant for input. */
	protected final IPredicateWithException<String, RepositoryException> isPathIncluded;

	/**
	 * Check whether a sub path (e.g. "/trunk" could be part of hierarchy we want
	 * (e.g. "/trunk/src/...")). In case it may, the path will be contained in the
	 * file set and will be crawled.
	 */
	protected final Predicate<String> canSubPathsBeIncluded;

	/**
	 * A function which optionally extracts the branch name for a given repository
	 * path.
	 */
	protected final Function<String, Optional<String>> branchNameExtractor;

	/** The SVN log cache index. */
	protected final SvnLogCacheIndex logCacheIndex;

	/** Client manager using the authentication of the main repository. */
	protected final SVNClientManager clientManager;

	/** Logger to inform about issues. */
	protected final ILogger logger;

	/** Executes repository accesses in parallel. */
	protected final SvnRepositoryExecutor repositoryExecutor = new SvnRepositoryExecutor();

	/**
	 * Constructor to be called by subclasses.
	 * 
	 * @param repository          An open SVNRepository.
	 * @param isPathIncluded      A predicate which determines whether the path
	 *                            should be included in the resource index. <br>
	 *                            Arguments in this predicate are as follows: <br>
	 *                            1. The repository uniform path
	 * @param canSubPathsBeIncluded {@link #canSubPathsBeIncluded}
	 * @param branchNameExtractor   A function which extracts the branch name from a
	 *                              given repository path.
	 * @param logCacheIndex       The log cache index.
	 * @param logger              Logger to report issues for edge cases.
	 */
	protected SvnRepositoryViewBase(SVNRepository repository,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor,
			SvnLogCacheIndex logCacheIndex, ILogger logger) {
		this.mainRepository = repository;
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.branchNameExtractor = branchNameExtractor;
		this.logCacheIndex = logCacheIndex;
		this.logger = logger;
		// The client manager shares the main repository's authentication manager, so it needs no
		// credentials of its own and is disposed in close().
		clientManager = SVNClientManager.newInstance(null, repository.getAuthenticationManager());
	}

	/** Obtains a repository object pointing to the given root URL. */
	protected SVNRepository getOrCreateRepository(String repositoryRoot) throws RepositoryException {
		// Repositories are cached per root URL so each root opens one session, reused until
		// close(). The plain HashMap assumes calls from a single thread.
		SVNRepository result = repositories.get(repositoryRoot);
		if (result == null) {
			try {
				result = SVNUtils.createRepository(repositoryRoot, null, null);
			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
			// Sessions created here take the main repository's authentication, so externals and
			// other roots are read with the same credentials.
			result.setAuthenticationManager(mainRepository.getAuthenticationManager());
			repositories.put(repositoryRoot, result);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public SVNClientManager getClientManager() {
		return clientManager;
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, String revision) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Starting getContent on " + paths.size() + " files in revision " + revision);

		try {
			// All reads are submitted before any result is awaited, so the fetches can run in
			// parallel on the executor.
			List<Future<Pair<byte[], SVNException>>> futures = new ArrayList<>();
			for (String path : paths) {
				BinaryContentAccessor contentAccessor = getBinaryContentAccessor(path, revision);
				// Each read runs on the repository the accessor chose, which for an external may
				// differ from the main repository.
				futures.add(repositoryExecutor.submit(repository -> contentAccessor.getContentWithRetry(repository),
						contentAccessor.executionRepository));
			}

			List<byte[]> result = new ArrayList<>();
			// Futures are drained in submission order, so the result list lines up index for index
			// with the given paths.
			for (Future<Pair<byte[], SVNException>> future : futures) {
				Pair<byte[], SVNException> resultAndException = future.get();
				if (resultAndException.getSecond() != null) {
					// The first failed path aborts the whole call; reads still pending are not
					// awaited and their results are dropped.
					throw resultAndException.getSecond();
				}
				result.add(resultAndException.getFirst());
			}
			logger.debug("Finished getContent (" + monitor.stop() + "ms)");
			return result;
		} catch (SVNException | InterruptedException | ExecutionException e) {
			// Interruption and execution failures are wrapped like SVN errors, so callers see only
			// RepositoryException.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates a {@link BinaryContentAccessor} for the given path and revision. Read
	 * access to the actual content is done via
	 * {@link BinaryContentAccessor#getContentWithRetry(SVNRepository)}.
	 */
	protected abstract BinaryContentAccessor getBinaryContentAccessor(String path, String revision)
			throws RepositoryException;

	/** Helper for {@link #getContent(List, String)}. */
	protected class BinaryContentAccessor {
		/** The repository to run calls to the content on. */
		private final SVNRepository executionRepository;

		/** Resolved path; might differ from original path due to externals. */
		private String resolvedPath;

		/** Resolved revision; might differ from original path due to externals. */
		private long resolvedRevision;

		/** Constructor. */
		public BinaryContentAccessor(SVNRepository executionRepository, String resolvedPath, long resolvedRevision) {
			this.executionRepository = executionRepository;
			this.resolvedPath = resolvedPath;
			this.resolvedRevision = resolvedRevision;
		}

		/** Retrieves binary content, repeating this in case there are failures. */
		public final byte[] getContentWithRetry(SVNRepository repository) throws SVNException {
			// A one-element list lets the lambda hand its result out, since a local variable
			// captured by a lambda must be effectively final.
			List<byte[]> result = new ArrayList<>(1);
			SVNUtils.runWithRetry(() -> result.add(SVNUtils.getBinaryContent(resolvedPath, resolvedRevision, repository)),
					e -> logger.warn("Failed to retrieve content of " + resolvedPath + " at revision " + resolvedRevision
							+ ". Retrying!", e),
					exception -> {
						// The exception given up on is rethrown as an SVNException for the caller
						// of getContentWithRetry.
						throw exception;
					});
			// Reached only when an attempt added content; if every attempt failed, the handler
			// above has already thrown.
			return result.get(0);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// The client manager and the executor are shut down before the sessions they may still use
		// are closed.
		clientManager.dispose();
		repositoryExecutor.close();

		for (SVNRepository repository : repositories.values()) {
			repository.closeSession();
		}

		// The main repository is closed here too, so the view takes over the session passed to the
		// constructor.
		mainRepository.closeSession();
	}

	/**
	 * Crawls the given repository in the given revision to find all files (not
	 * containers) included in the file set.
	 * 
	 * @param basePath            The base path from which to crawl, relative to
	 *                            URL of repository.
	 * @param revision            Subversion revision.
	 * @param isPathIncluded      A predicate which determines whether the path
	 *                            should be included in the resource index. This is
	 *                            evaluated for all files or containers in the SVN
	 *                            repository and should return
	 *                            <code>false</code> for folders that are outside
	 *                            the file set and therefore should be ignored.
	 *                            The argument to this predicate is the uniform
	 *                            path relative to the repository.
	 *                            The predicate should return <code>true</code> for
	 *                            all filtered elements as well as their ancestors.
	 *                            It should return <code>false</code> for all paths
	 *                            that should be ignored.
	 * @param canSubPathsBeIncluded {@link #canSubPathsBeIncluded}
	 * 
	 * @return The relative paths of all files found below <code>basePath</code>,
	 *         or an empty set if the base path cannot be included or does not
	 *         exist.
	 */
	protected static Set<String> crawl(SVNRepository repository, String basePath, long revision,
			SvnRepositoryExecutor repositoryExecutor,
			IPredicateWithException<String, RepositoryException> isPathIncluded, Predicate<String> canSubPathsBeIncluded,
			ILogger logger) throws SVNException {

		// Checking the cheap predicate first skips the remote info call for paths that can never
		// be included.
		if (!canSubPathsBeIncluded.test(basePath)) {
			// base path points to a location that cannot possibly be included, return early
			return Collections.emptySet();
		}

		// test whether the base path points to an existing directory
		SVNDirEntry info;
		try {
			// info gives null for a missing path; a not-found error is treated the same, and the
			// crawl then returns an empty set instead of failing.
			info = repository.info(basePath, revision);
		} catch (SVNException e) {
			SVNErrorCode code = e.getErrorMessage().getErrorCode();
			if (!SVNErrorCode.FS_NOT_FOUND.equals(code) && !SVNErrorCode.RA_DAV_PATH_NOT_FOUND.equals(code)) {
				throw e;
			}
			info = null;
		}
		if (info == null) {
			logger.warn("Attempted to crawl non-existing directory " + basePath + " in "
					+ repository.getLocation().toDecodedString() + " at revision " + revision
					+ ". Might be caused by invalid externals.");
			return Collections.emptySet();
		}

		SvnCrawlHelper crawlHelper = new SvnCrawlHelper(repository, revision, repositoryExecutor, isPathIncluded,
				canSubPathsBeIncluded, logger);
		crawlHelper.crawl(basePath);
		// The crawl helper adds tasks to the executor, so its paths are read only after all those
		// tasks are done.
		crawlHelper.waitForTasks();
		return crawlHelper.paths;
	}

	/** {@inheritDoc} */
	@Override
	public long getFirstCommitTimestamp(String path) {
		try {
			SVNRepository repository = getOrCreateRepository(
					mainRepository.getLocation().appendPath(path, false).toDecodedString());
			// Looks up the log entry from revision 1 onward; a missing entry or one without a date
			// gives -1.
			Optional<SVNLogEntry> entry = SVNUtils.getFirstLogEntryByRevision(repository, 1);
			if (!entry.isPresent() || entry.get().getDate() == null) {
				return -1;
			}

			return entry.get().getDate().getTime();
		} catch (SVNException | RepositoryException e) {
			// Failures are logged and turned into -1, so this method never throws.
			logger.warn("Had exception during timestamp resolution of " + path + ": " + e.getMessage(), e);
		}
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> listDirectories(String path) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Starting listDirectories on " + path);

		List<SVNDirEntry> entries = new ArrayList<>();
		try {
			// TODO: Could use caching here.
			mainRepository.getDir(path, -1, null, 1, entries);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
		logger.debug("Finished listDirectories (" + monitor.stop() + "ms)");

		// Only directory entries are kept, and only their names, not their full paths.
		return CollectionUtils.filterAndMap(entries, entry -> entry.getKind() == SVNNodeKind.DIR,
				entry -> entry.getName());
	}
}
