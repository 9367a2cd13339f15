/*
 * Caches first and last commit records per issue id, using the issue mapping index both for
 * preloading the given keys and for later single or batch lookups.
 */
package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.index.resource.IndexCacheBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Cache for the {@link RepositoryCommitIssueMappingIndex} class.
 */
public class RepositoryCommitIssueMappingIndexCache
		extends IndexCacheBase<RepositoryCommitIssueMappingIndex, FirstLastCommit> {

	/** Constructor */
	public RepositoryCommitIssueMappingIndexCache(
			RepositoryCommitIssueMappingIndex index, List<String> keysToPreload)
					throws StorageException {
		super(index, keysToPreload);
	}

	/** {@inheritDoc} */
	@Override
	protected FirstLastCommit getSingleItem(String issueId) throws StorageException {
		// An issue with no stored record comes back as null rather than an empty Optional.
		return index.getFirstAndLastCommitForIssue(issueId).orElse(null);
	}

	/** {@inheritDoc} */
	@Override
	protected List<FirstLastCommit> getMultipleItems(List<String> issueIds,
			boolean forceExistence) throws StorageException {
		// The index builds one key per id in the same order and deserializes the values in the
		// order the store returns them.
		return index.getFirstAndLastCommitsForIssues(issueIds);
	}
}
