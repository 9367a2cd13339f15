/*
 * Answers the view's queries against a single repository, translating working copy paths to server
 * paths and back through one target built in the constructor. Log entries come from a log queue
 * over that target. File lists come from crawling the accessible root repository, and contents are
 * read through a binary content accessor on the same root. Composite revisions are split into a
 * revision number and a repository, and only the number is used when crawling or reading content.
 */
package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * {@link ISvnRepositoryView} on a single SVN repository that does not follow
 * svn:externals. Working copy paths are the paths relative to the location of
 * the main repository.
 */
public class PlainSvnRepositoryView extends SvnRepositoryViewBase {

	/**
	 * The main repository as a target: its location relative to the accessible
	 * repository root, mapped to the empty working copy path.
	 */
	private final SvnExternalTarget mainTarget;

	/** Constructor; see {@link SvnRepositoryViewBase} for the parameters. */
	public PlainSvnRepositoryView(SVNRepository repository,
			IPredicateWithException<String, RepositoryException> isPathIncluded, Predicate<String> canSubPathsBeIncluded,
			Function<String, Optional<String>> branchNameExtractor, SvnLogCacheIndex logCacheIndex, ILogger logger)
			throws RepositoryException {
		super(repository, isPathIncluded, canSubPathsBeIncluded, branchNameExtractor, logCacheIndex, logger);
		try {
			// The suffix is the location with the root text removed; for example, a root "R" and a
			// location "R/trunk" give the suffix "/trunk".
			String repositoryRoot = SVNUtils.determineRepositoryRoot(repository, true).toDecodedString();
			String repositorySuffix = repository.getLocation().toDecodedString().replace(repositoryRoot, "");
			// The empty working copy path makes working copy paths equal to paths relative to the
			// main location.
			mainTarget = new SvnExternalTarget("", repositoryRoot, repositorySuffix, SvnExternalsInfo.NO_REVISION);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
			throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		logger.debug("Starting getNextLogEntries (" + nextScanTimestamp + ", startTimestamp: " + startTimestamp + ")");
		// The later of the two timestamps wins, so entries before the configured start are never
		// returned even when the scan position is earlier.
		long timestamp = Math.max(nextScanTimestamp, startTimestamp);

		// The queue ignores entries up to the given timestamp, so one less keeps an entry exactly
		// at the timestamp. Without a pattern support for externals, the queue does not follow
		// them.
		SvnLogQueue logQueue = new SvnLogQueue(mainTarget.getRepositoryRoot(),
				getOrCreateRepository(mainTarget.getRepositoryRoot()), Collections.singletonList(mainTarget),
				Collections.emptyList(), logCacheIndex, timestamp - 1, null, repositoryExecutor, logger,
				isPathIncluded, canSubPathsBeIncluded, branchNameExtractor);

		List<SvnChangeEntry> result = new ArrayList<>();
		// Entries are taken in queue order until the chunk is full or the queue is exhausted; a
		// chunk size of zero or less yields an empty list.
		while (result.size() < maximumChunkSize && !logQueue.isEmpty()) {
			result.add(logQueue.pollEntry());
		}
		logger.debug("Finished getNextLogEntries (" + monitor.stop() + "ms)");
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException {
		Map<String, Long> result = new HashMap<>();
		for (String path : paths) {
			try {
				// Each path gets its own info request at HEAD, so the committed date is that of
				// the path's latest change, in milliseconds.
				SVNInfo info = clientManager.getWCClient().doInfo(mainRepository.getLocation().appendPath(path, false),
						SVNRevision.HEAD, SVNRevision.HEAD);
				result.put(path, info.getCommittedDate().getTime());
			} catch (SVNException e) {
				// Only an illegal URL error counts as a missing path; any other failure aborts the
				// whole lookup.
				if (e.getErrorMessage().getErrorCode() != SVNErrorCode.RA_ILLEGAL_URL) {
					throw new RepositoryException(e);
				}
				// the path does not exist
				result.put(path, -1L);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public SvnChangeEntry getLogEntry(String compositeRevision) throws RepositoryException {
		// The first element of the pair is the revision number and the second the repository,
		// which together address the cached log entry.
		Pair<Long, String> revisionAndRepository = SvnChangeEntry.parseCompositeRevision(compositeRevision);
		try {
			return logCacheIndex.getRepositoryLog(revisionAndRepository.getSecond(), revisionAndRepository.getFirst());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(String path, String compositeRevision) throws RepositoryException {
		// Only the revision number is used; the repository part of the composite revision is
		// ignored because this view always reads from the main root.
		long revision = SvnChangeEntry.parseCompositeRevision(compositeRevision).getFirst();
		String basePath = mainTarget.resolveWcToServerPath(path);
		try {
			SVNRepository rootRepository = getOrCreateRepository(mainTarget.getRepositoryRoot());
			// A path that names a file is returned alone, if included, with slashes trimmed;
			// otherwise it is treated as a directory and crawled.
			if (SVNUtils.fileExists(basePath, revision, rootRepository)) {
				if (isPathIncluded.test(path)) {
					return Collections.singleton(SvnExternalTarget.trimSlashes(path));
				}
				return Collections.emptySet();
			}
			// Both predicates translate server paths back to working copy paths, so include
			// patterns are always matched against working copy paths.
			Set<String> serverPaths = crawl(rootRepository, basePath, revision, repositoryExecutor,
					serverPath -> isPathIncluded.test(mainTarget.resolveServerToWcPath(serverPath)),
					serverPath -> canSubPathsBeIncluded.test(mainTarget.resolveServerToWcPath(serverPath)), logger);
			return CollectionUtils.mapToSet(serverPaths, mainTarget::resolveServerToWcPath);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected BinaryContentAccessor getBinaryContentAccessor(String path, String compositeRevision)
			throws RepositoryException {
		long revision = SvnChangeEntry.parseCompositeRevision(compositeRevision).getFirst();
		return new BinaryContentAccessor(getOrCreateRepository(mainTarget.getRepositoryRoot()),
				mainTarget.resolveWcToServerPath(path), revision);
	}

	/** {@inheritDoc} */
	@Override
	public String resolveMainRepositoryRevision(long revision) {
		// The composite revision always carries the main root, matching what getLogEntry and crawl
		// expect to parse.
		return SvnChangeEntry.createCompositeRevision(revision, mainTarget.getRepositoryRoot());
	}
}
