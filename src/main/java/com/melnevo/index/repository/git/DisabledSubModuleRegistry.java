/*
 * Provides a submodule registry that does nothing: crawling yields an empty set, content lookup
 * yields an empty Optional, and change-entry creation and submodule synchronization leave their
 * arguments as they are.
 */
package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A dummy implementation of {@link ISubModuleRegistry} that does nothing.
 */
public class DisabledSubModuleRegistry implements ISubModuleRegistry {

	@Override
	public Set<String> crawl(RevCommit commit, String basePath, int pathComponentCount) {
		// Whatever commit, base path or component count is passed, callers get no submodule paths
		// to iterate.
		return CollectionUtils.emptySet();
	}

	@Override
	public Optional<byte[]> getContent(String path, RevCommit commit, int treeDepth, ILogger logger) {
		// An empty Optional rather than null tells callers that no content exists for the path.
		return Optional.empty();
	}

	/**
	 * The change set is left as it is, so no entries are added for submodules.
	 */
	@Override
	public void createChangeEntries(RevCommit childCommit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int treeDepth) {
	}

	@Override
	public void initAndSynchronizeSubModules(Collection<String> remoteNamesToSyncFrom, int logDepth) {
	}

}
