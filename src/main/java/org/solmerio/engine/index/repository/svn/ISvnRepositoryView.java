package org.solmerio.engine.index.repository.svn;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * A view on an SVN repository that provides its log, file tree and contents in
 * terms of working copy paths. Revisions are given as composite revisions (see
 * {@link SvnChangeEntry#getCompositeRevision()}).
 */
public interface ISvnRepositoryView extends Closeable {

	/**
	 * Returns at most <code>maximumChunkSize</code> log entries with a timestamp
	 * of at least <code>nextScanTimestamp</code> (or <code>startTimestamp</code>
	 * if that is later), in ascending order.
	 */
	List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
			throws RepositoryException;

	/**
	 * Returns for each of the given paths the timestamp of its latest change, or
	 * <code>-1</code> if the path does not exist.
	 */
	Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException;

	/** Returns the log entry for the given composite revision. */
	SvnChangeEntry getLogEntry(String compositeRevision) throws RepositoryException;

	/** Returns the paths of all included files below the given path in the given composite revision. */
	Set<String> crawl(String path, String compositeRevision) throws RepositoryException;

	/** Returns the contents of the given files in the given composite revision, in the order of the paths. */
	List<byte[]> getContent(List<String> paths, String compositeRevision) throws RepositoryException;

	/** Returns the composite revision for the given revision of the main repository. */
	String resolveMainRepositoryRevision(long revision) throws RepositoryException;

	/** Returns the client manager using the authentication of the main repository. */
	SVNClientManager getClientManager();

	/** Returns the timestamp of the first commit to the given path, or <code>-1</code> if unknown. */
	long getFirstCommitTimestamp(String path);

	/** Returns the names of the directories directly below the given path (in the latest revision). */
	List<String> listDirectories(String path) throws RepositoryException;
}
