package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Helper class to crawl and collect all included files in a SVN directory.
 */
/* package */class SvnCrawlHelper extends SvnQueryTaskBase {

	/**
	 * Included file paths found while crawling.
	 */
	final Set<String> paths = Collections
			.synchronizedSet(new HashSet<>());

	/**
	 * Tested once per file path; a RepositoryException it throws is wrapped into an SVNException
	 * so the retry wrapper treats it like any other SVN failure.
	 */
	private final IPredicateWithException<String, RepositoryException> isPathIncluded;
	/**
	 * Only guards descent into directories; a false result prunes the whole subtree without
	 * listing it.
	 */
	private final Predicate<String> canSubPathsBeIncluded;

	/** {@link ILogger} to log warnings and errors. */
	private ILogger logger;

	public SvnCrawlHelper(SVNRepository repository, long revision,
			SvnRepositoryExecutor repositoryExecutor,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, ILogger logger) {
		super(repository, revision, repositoryExecutor);
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.logger = logger;
	}

	/**
	 * Submits a task that crawls the given path recursively and collects the
	 * paths of all included files in {@link #paths}.
	 */
	public void crawl(String path) {
		// Slashes are trimmed so that joining with "/" below never produces double slashes; an
		// empty result stands for the repository location itself.
		String trimmedBasePath = SvnExternalTarget.trimSlashes(path);
		futures.add(repositoryExecutor.submit(
				repo -> crawlTask(repo, trimmedBasePath),
				repository));
	}

	/** Call {@link #crawlTaskInternal(SVNRepository, String)} with retries. */
	private Void crawlTask(SVNRepository repo, String path) throws SVNException {
		// The whole directory listing is repeated on retry, so files may be added again; the set
		// absorbs those duplicates.
		SVNUtils.runWithRetry(() -> crawlTaskInternal(repo, path),
				e -> logger.warn("Had error during crawl in " + path
						+ " at revision " + revision + " in "
						+ repo.getLocation().toDecodedString() + ": "
						+ e.getMessage() + ". Performing retry!", e),
				e -> logger.error("Had fatal error during crawl in " + path
						+ " at revision " + revision + " in "
						+ repo.getLocation().toDecodedString() + ": "
						+ e.getMessage(), e));
		return null;
	}

	/**
	 * Internal method that is to be called with retry! Lists all folder
	 * entries, crawls sub directories and collects files in the current
	 * directory.
	 */
	private void crawlTaskInternal(SVNRepository repo, String path)
			throws SVNException {
		List<SVNDirEntry> entries = new ArrayList<>();
		// Depth 1 lists only direct children; subdirectories are handed back to the executor as
		// separate tasks instead of recursing on this thread.
		repo.getDir(path, revision, null, 1, entries);
		for (SVNDirEntry entry : entries) {
			String uniformPath = entry.getName();
			// An empty base path means the repository location itself, so the child name alone is
			// the path.
			if (!StringUtils.isEmpty(path)) {
				uniformPath = path + "/" + uniformPath;
			}
			if (entry.getKind() == SVNNodeKind.DIR
					&& canSubPathsBeIncluded.test(uniformPath)) {
				crawl(uniformPath);
			} else if (entry.getKind() == SVNNodeKind.FILE) {
				crawlFileEntry(entry, repo);
			}
		}
	}

	/** Checks if the given entry should be gathered into {@link #paths} */
	private void crawlFileEntry(SVNDirEntry entry, SVNRepository repo)
			throws SVNException {
		// The entry URL is cut down to a path relative to the repository location by removing that
		// many leading characters.
		String path = entry.getURL().toDecodedString()
				.substring(SVNUtils.getSVNRepositoryLocation(repo).length());
		String baseSvnFolder = StringUtils.stripPrefix(
				SVNUtils.getSVNRepositoryLocation(repo),
				SVNUtils.determineRepositoryRoot(repo, false)
						.toDecodedString() + "/");
		// The folder below the root is removed as well, so stored paths are relative to the
		// crawled location, not to the root.
		path = StringUtils.stripPrefix(path, baseSvnFolder);

		try {
			if (isPathIncluded.test(path)) {
				paths.add(path);
			}
		} catch (RepositoryException e) {
			throw new SVNException(SVNErrorMessage.UNKNOWN_ERROR_MESSAGE, e);
		}
	}
}
