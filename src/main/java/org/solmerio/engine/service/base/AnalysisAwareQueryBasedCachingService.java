package org.solmerio.engine.service.base;

import java.util.Map;

import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.cache.ACache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.digest.Digester;

/**
 * A base-class for query-based caching services where each analysis change
 * invalidates the cache and which merely cache for a short time.
 * 
 * This can thus be used to cache data which is resource-intense to compute but
 * relatively inexpensive to serialize.
 * 
 * @see #MAX_CACHE_TIME_SECONDS
 */
@ACache(maxAge = AnalysisAwareQueryBasedCachingService.MAX_CACHE_TIME_SECONDS, eTagContributors = { AnalysisStateContributor.class,
		RequestContributor.class })
public abstract class AnalysisAwareQueryBasedCachingService extends SolmeRioServiceBase implements ICacheableService {
	/** Maximum time for which the value may be cached, in seconds */
	public static final int MAX_CACHE_TIME_SECONDS = 1;

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {

		// The analysis state etag comes first, so any analysis change yields a new hash even for
		// an identical request.
		AnalysisProgressIndex index = openProjectIndex(AnalysisProgressIndex.class, null);
		StringBuilder etagBuilder = new StringBuilder(index.getAnalysisStateEtag());
		etagBuilder.append(query.getTarget());
		Map<String, String[]> parameterMap = query.getParameters();
		// Keys and values are concatenated without separators, so a key "ab" with value "c" and a
		// key "a" with value "bc" produce the same input. Iteration follows the map's own key
		// order.
		for (String key : parameterMap.keySet()) {
			etagBuilder.append(key);
			for (String value : parameterMap.get(key)) {
				etagBuilder.append(value);
			}
		}
		// The concatenated string is reduced to an MD5 digest so that the etag has a fixed length
		// whatever the request size.
		return Digester.createMD5Digest(etagBuilder.toString());
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// This is a single second, so clients reuse the result only briefly and mainly rely on the
		// etag for revalidation.
		return MAX_CACHE_TIME_SECONDS;
	}

}
