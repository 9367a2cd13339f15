package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Handles the submodules of a {@link GitRepositoryBase}: lists their files, reads their content, computes their
 * changes and synchronizes them. The recursion depth limits how many levels of nested submodules are handled; with
 * a depth of 0 or less, submodules are ignored.
 */
public interface ISubModuleRegistry {

	/**
	 * Returns the paths of the (included) files of the submodules referenced in the given commit, each prefixed
	 * with the base path and the submodule's path.
	 */
	Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException;

	/**
	 * Returns the content of the file at the given path (relative to the repository) if it is in a submodule
	 * referenced in the given commit; else empty.
	 */
	Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth, ILogger logger)
			throws RepositoryException;

	/**
	 * Adds the changes in the submodules between the parent commit and the commit to the change set, with paths
	 * prefixed by the base path and the submodule's path.
	 */
	void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) throws RepositoryException;

	/** Initializes and synchronizes the submodules referenced in the given revisions. */
	void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth) throws RepositoryException;
}
