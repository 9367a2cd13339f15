package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Interface for services whose results can be cached.
 */
public interface ICacheableService extends ISolmeRioService {

	/**
	 * If the result of a service is considered immutable, then this will be the
	 * cache duration (1 year). Of course no service result could ever be truly
	 * immutable, but even if the cached data is deleted, a user will only see
	 * the cached value and can always do a hard reload if desired.
	 */
	int VERY_LONG_CACHE_DURATION_SECONDS = 60 * 60 * 24 * 365;

	/**
	 * Creates the content hash for the given request. See
	 * {@link HttpResult#calculateContentHash()}. This is left to the service
	 * since the query string should not be used directly for caching, but it
	 * should represent the result of the query.
	 * This must not throw an exception other than in situations that would also
	 * cause {@link #process(HttpQuery)} to cause an exception.
	 */
	String generateContentHash(HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Returns the maximum number of seconds that was used on the HTTP cache
	 * headers for this query. In most cases this is 0 ("disabled") or
	 * {@link #VERY_LONG_CACHE_DURATION_SECONDS}. The latter signals that a
	 * result is considered immutable, which is usually not the case.
	 */
	int getMaxCacheSeconds(HttpQuery query);
}
