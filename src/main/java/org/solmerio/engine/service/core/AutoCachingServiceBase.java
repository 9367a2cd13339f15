package org.solmerio.engine.service.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class for simple services that automatically use any information from
 * the result object for caching, using the pre-response filter hash computation
 * mechanism.
 *
 * @see ISolmeRioServicePreResponseFilter
 */
public abstract class AutoCachingServiceBase extends SolmeRioServiceBase
		implements ICacheableService {

	/**
	 * Stores for each query that is ever in use by this service the content hash
	 * values for the corresponding answer of this service. The query strings are
	 * used here, since they include the requested resource. However, they have to
	 * be extended by a unique identifier for the service.
	 */
	private static final Map<String, String> CONTENT_HASH_CACHE = Collections
			.synchronizedMap(new HashMap<>());

	/** Stores complete results objects in memory. */
	private static final Map<String, HttpResult> RESULT_CACHE = Collections
			.synchronizedMap(new HashMap<>());

	/** {@inheritDoc} */
	@Override
	public final HttpResult process(HttpQuery query) throws ServiceException {
		// External calls always permit one recovery attempt. Only the retry inside
		// processWithRecover passes false, so the recursion is at most one level deep.
		return processWithRecover(query, true);
	}

	/**
	 * Internal method that allows to recover from inconsistencies in our internal
	 * caches.
	 *
	 * @param recoverFromInconsistentCache
	 *          if {@code true} (usually the case for all external queries), the
	 *          processing is started a single time anew if the cache has been
	 *          inconsistent. In cases where the cause for the inconsistency cannot
	 *          simply be avoided by recovering, this is set to {@code false} and
	 *          an error is raised.
	 */
	private HttpResult processWithRecover(HttpQuery query,
			boolean recoverFromInconsistentCache) throws ServiceException {
		// A null key means caching is off or the freshly built result was not 200. Nothing is
		// stored in either case, so the result is built again here by a second createResult call.
		String cacheKey = ensureCached(query);
		if (cacheKey == null) {
			return createResult(query);
		}

		HttpResult result = RESULT_CACHE.get(cacheKey);
		if (result == null) {
			if (recoverFromInconsistentCache) {
				// If ensureCached() already created a query earlier, or this
				// method is called repeatedly with a non-recovery call we should
				// not get in this branch. However, if we do, try to recover by
				// re-creating the cache entry. If the cause of the inconsistency
				// is non-deterministic (e.g., some external effect such as
				// clearing the cache) then this should do the job.
				getLogger()
						.warn("Had unexpected missing information in result cache for "
								+ cacheKey);
				// Both entries are removed so that the next ensureCached finds no hash entry and
				// rebuilds the pair. Removing only the result would leave the hash key present and
				// skip the rebuild.
				CONTENT_HASH_CACHE.remove(cacheKey);
				RESULT_CACHE.remove(cacheKey);
				return processWithRecover(query, false);
			}

			// Without the cache entries this call will be re-processed every
			// time, indicating another bug in our code. Thus, let the caller know
			// something is wrong.
			getLogger().error("Result recreation failed for " + cacheKey);
			return createResult(query);
		}
		// Callers get a new instance, never the shared cached one. Status 200 matches the only
		// status ensureCached ever stores.
		return result.createWithStatusCode(HttpServletResponse.SC_OK);
	}

	/** {@inheritDoc} */
	@Override
	public final String generateContentHash(HttpQuery query)
			throws ServiceException {
		String cacheKey = ensureCached(query);
		if (cacheKey == null) {
			return null;
		}

		return CONTENT_HASH_CACHE.get(cacheKey);
	}

	/**
	 * Ensures that the internal cache holds the result for the provided query.
	 *
	 * @return the key used for this query in the internal map, or {@code null} if
	 *         caching was disabled or the responded query was not successful and
	 *         thus not cached.
	 */
	private String ensureCached(HttpQuery query) throws ServiceException {
		if (CacheConfiguration.getInstance().isServiceCacheDisabled()) {
			return null;
		}

		// The static maps are shared by every subclass, so the class name keeps their entries
		// apart, e.g. "a.b.FooService:" followed by the target.
		String cacheKey = getClass().getName() + ":" + getCacheKey(query);
		if (!CONTENT_HASH_CACHE.containsKey(cacheKey)) {
			HttpResult result = createResult(query);
			if (result.getStatusCode() != HttpServletResponse.SC_OK) {
				return null;
			}

			// Presence in the hash map alone marks a key as cached. processWithRecover relies on
			// this to notice a result entry that is gone.
			CONTENT_HASH_CACHE.put(cacheKey, result.calculateContentHash());
			RESULT_CACHE.put(cacheKey, result);
		}
		return cacheKey;
	}

	/**
	 * The content hash in the cache uses the result for which this is the key.
	 * The default implementation just uses the target from the query plus the
	 * class name of this service as prefix to create a unique key, but this can
	 * be overridden if your service uses more query parameters to create the
	 * result.
	 */
	protected String getCacheKey(HttpQuery query) {
		// Only the target is used, so queries that differ just in parameters share one entry
		// unless this is overridden.
		return query.getTarget();
	}

	/**
	 * This is the same as {@link #process(HttpQuery)} for {@link SolmeRioServiceBase}.
	 */
	protected abstract HttpResult createResult(HttpQuery query)
			throws ServiceException;

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// 365 days
		return 31536000;
	}
}
