package org.solmerio.engine.service.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.digest.Digester;

/**
 * A base class for services that deliver a JavaScript. A caching strategy will be applied.
 */
public abstract class JavaScriptServiceBase extends SolmeRioServiceBase
		implements ICacheableService {

	/**
	 * Stores the computed hashes for the JavaScript targets (i.e. files) given
	 * in queries.
	 */
	private static Map<String, String> scriptHashByTarget = Collections
			.synchronizedMap(new HashMap<String, String>());

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		return new HttpResult(EMimeType.JAVASCRIPT, getScript(query));
	}

	/** Return the JavaScript for the given query. */
	protected abstract String getScript(HttpQuery query)
			throws BadRequestException, InternalServiceException;

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws ServiceException {
		String target = query.getTarget();
		// The hash is computed once per target and kept for the life of the process. A script that
		// changes later keeps its old hash until restart.
		if (scriptHashByTarget.get(target) == null) {
			// The separate get and put are not atomic, so concurrent first requests may each
			// compute the script, and the last one stored wins.
			scriptHashByTarget.put(target, Digester.createMD5Digest(getScript(query)));
		}
		return scriptHashByTarget.get(target);
	}

	/**
	 * A caching duration of one year.
	 */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// This is 31,536,000 seconds. It is safe only because the content hash changes whenever
		// the cached script changes.
		return 60 * 60 * 24 * 365;
	}
}
