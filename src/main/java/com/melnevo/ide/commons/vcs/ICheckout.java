package com.melnevo.ide.commons.vcs;

import java.io.Closeable;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A local checkout (working copy) of a version control system, which tells its branch, its recent revisions and
 * its local changes.
 */
public interface ICheckout extends Closeable {

	/** Returns the branch the checkout is on, if it can be determined. */
	Optional<String> getPrimaryBranch() throws RepositoryException;

	/** Returns the ids of the most recent revisions of the checkout, newest first, at most the given number. */
	List<String> getMostRecentRevisions(int limit) throws RepositoryException;

	/**
	 * Returns the changes of the checkout since the given revision: those committed after it and those not yet
	 * committed.
	 */
	ChangeSet getChanges(String sinceRevision) throws RepositoryException;

	/** Whether the version control system stores symbolic links as regular files. */
	default boolean treatsSymlinksAsRegularFiles() {
		return false;
	}
}
