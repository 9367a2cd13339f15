package org.solmerio.engine.service.base;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.digest.Digester;

/**
 * This service outputs the SolmeRio JavaScript file obtained from the
 * {@link JavaScriptManager}.
 */
@ASolmeRioAnonymousService
@ASolmeRioServiceType(ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Javascript file based on the SolmeRio JavaScript manager.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the JavaScript file", description = "Returns the JavaScript code.")
public class JavaScriptService extends SolmeRioServiceBase implements
		ICacheableService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {

		return new HttpResult(EMimeType.JAVASCRIPT, getScript());
	}

	/** Obtains the script. */
	private String getScript() throws InternalServiceException {
		try {
			// The script is generated anew on every request; generation failures become an
			// internal service error.
			return JavaScriptManager.getInstance().obtainScript(getLogger());
		} catch (SolmeRioException e) {
			throw new InternalServiceException(
					"Could not obtain JavaScript: " + e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The caching key of this service is calculated by simply creating a hash of the entire auto-generated script.
	 * The hash is computed once and then reused.
	 */
	@Override
	public String generateContentHash(HttpQuery query) throws ServiceException {
		// Computed once and kept in a static field shared by all instances, so later changes in
		// the generated script do not change the hash.
		if (scriptHash == null) {
			scriptHash = Digester.createMD5Digest(getScript());
		}
		return scriptHash;
	}

	/** The script may be cached for one hour. */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// 60 * 60 = 3600 seconds, one hour.
		return 3600; // 60 * 60
	}

	/** The hash of the script to be cached. */
	private static String scriptHash = null;
}
