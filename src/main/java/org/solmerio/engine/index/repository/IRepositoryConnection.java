package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Interface to access the contents of a repository. The implementation is specific to the type of
 * repository.
 */
public interface IRepositoryConnection {

	/** Constant to denote an invalid timestamp */
	public static final long INVALID_TIMESTAMP = -1;

	/** Return the name of the default branch to use for this repository. */
	public String getDefaultBranchName() throws RepositoryException;

	/**
	 * Returns a string that identifies the actual repository location accessed by this connection,
	 * for example, a URL or a path.
	 */
	public String getLocationDescription() throws RepositoryException;

	/**
	 * Expand the given commit tree. That is, retrieve information for commits from the repository and
	 * insert them into the commit tree.
	 * 
	 * @param commitTree
	 *            the commit tree to be expanded.
	 * @return <code>true</code> if the commit tree grew, <code>false</code> otherwise.
	 * 
	 * @throws RepositoryException
	 *             if anything goes wrong.
	 */
	public boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException;

	/**
	 * Provides a description how the repository changed between <code>startRevision</code> and
	 * <code>endRevision</code>.
	 */
	public RepositoryChangeSet getChangeSet(CommitTreeRevision startRevision, CommitTreeRevision endRevision)
			throws RepositoryException;

	/**
	 * Returns the complete set of indexable files at the given revision.
	 */
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException;

	/**
	 * Returns the contents of the given files at the given revision. The size of the list of
	 * contents and their order is exactly the same as in the list of paths passed as parameter.
	 */
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException;

	/**
	 * Returns whether or not the given path is included in this repository.
	 */
	public boolean isIncluded(String path);

	/**
	 * Returns a unique identifier for this connection.
	 */
	public String getConnectionIdentifier();

	/**
	 * Closes the repository connection.
	 */
	public void close() throws RepositoryException;

	/**
	 * Returns the author name and the commit message for the specified revision in separate elements
	 * in a {@link Pair}.
	 */
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException;

	/** @return <code>true</code> if the caching of retrieved contents is allowed */
	default public boolean shouldCacheContent() {
		// Content caching is off unless an implementation opts in.
		return false;
	}

	/** Returns a String that identifies the given revision. */
	default public String getRevisionIdentifier(CommitTreeRevision revision) {
		// Falls back to the revision's own string form; implementations may return a
		// repository-specific identifier instead.
		return revision.toString();
	}

}
