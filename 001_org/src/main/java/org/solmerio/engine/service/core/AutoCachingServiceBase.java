package org.solmerio.engine.service.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class for a service that automatically caches simple {@link HttpResult}
 * values without side-effects.
 * 
 */
public abstract class AutoCachingServiceBase extends SolmeRioServiceBase implements
		ICacheableService {

	/** The map of cached results' hashes. */
	private static final Map<String, String> CONTENT_HASH_CACHE = Collections
			.synchronizedMap(new HashMap<String, String>());

	/** Map of cached results. */
	private static final Map<String, HttpResult> RESULT_CACHE = Collections
			.synchronizedMap(new HashMap<String, HttpResult>());

	/** {@inheritDoc} */
	@Override
	public final HttpResult process(HttpQuery query) throws ServiceException {
		// Uncacheable queries (cache disabled or a non-OK result) run directly. A non-OK result is
		// therefore computed twice: once in ensureCached and once here.
		String cacheKey = ensureCached(query);
		if (cacheKey == null) {
			return createResult(query);
		}
		HttpResult result = RESULT_CACHE.get(cacheKey);
		// The cached instance is shared by every caller of this service, so its status is reset in
		// case an earlier caller changed it.
		result.setStatusCode(HttpServletResponse.SC_OK);
		return result;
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
	 * Ensures that the contents of the given query are cached and returns the
	 * corresponding cache key (or {@code null} if the result could not be
	 * cached).
	 */
	private String ensureCached(HttpQuery query) throws ServiceException {
		if (JavaScriptManager.getInstance().isMemoryCacheDisabled()) {
			return null;
		}
		// Both maps are static and shared by all subclasses. The class-name prefix keeps equal
		// targets of different services apart.
		String cacheKey = getClass().getName() + ":" + getCacheKey(query);
		if (!CONTENT_HASH_CACHE.containsKey(cacheKey)) {
			HttpResult result = createResult(query);
			if (result.getStatusCode() != HttpServletResponse.SC_OK) {
				// If there is an error, we cannot cache the result
				return null;
			}
			// Hash and result are always stored together, so a key present in one map is present
			// in the other. Entries are never removed.
			String contentHash = result.calculateContentHash();
			RESULT_CACHE.put(cacheKey, result);
			CONTENT_HASH_CACHE.put(cacheKey, contentHash);
		}
		return cacheKey;
	}

	/**
	 * Returns the key used for caching the result belonging to the given query.
	 * Returns the target by default but can be overridden.
	 */
	protected String getCacheKey(HttpQuery query) {
		return query.getTarget();
	}

	/** Factored-out method for actually executing the query. */
	protected abstract HttpResult createResult(HttpQuery query)
			throws ServiceException;

	/** Default is to assume data changes not very frequently. */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// 7 * 24 * 60 * 60 = 604800 seconds, i.e. one week.
		return ICacheableService.LONG_CACHE_DURATION_SECONDS;
	}
}
