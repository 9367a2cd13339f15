package com.melnevo.index.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Lives in memory (see {@link org.solmerio.engine.persistence.cache.IndexWithCache}).
 */
public class RepositoryRevisionIndexCache extends StorageCacheBase {

	/**
	 * Maps each repository identifier to its active revisions; it is filled lazily and emptied as
	 * a whole on every invalidation.
	 */
	private final Map<String, Set<String>> activeRevisionsByRepositoryIdentifier = new HashMap<>();

	/**
	 * Returns the cached active revisions for the given repository identifier, loading them via the provided
	 * loader function if not yet cached.
	 */
	Set<String> getOrUpdateActiveRevisions(String repositoryIdentifier,
										   FunctionWithException<? super String, Set<String>, StorageException> revisionLoader) throws StorageException {
		// The loader runs only on a cache miss; a storage error from it propagates, and nothing is
		// cached then.
		return CollectionUtils.computeIfAbsentWithException(activeRevisionsByRepositoryIdentifier, repositoryIdentifier, key -> revisionLoader.apply(repositoryIdentifier));
	}

	@Override
	public synchronized void invalidateThreadSafe() {
		// Clears every repository's entry, not only the one that changed, so all later reads go
		// back to the store.
		activeRevisionsByRepositoryIdentifier.clear();
	}
}
