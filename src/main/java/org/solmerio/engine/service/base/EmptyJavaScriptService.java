/*
 * Answers with a fixed JavaScript body that is a single space. The result is built in createResult
 * of AutoCachingServiceBase rather than in process. The annotations register the service globally
 * under the id deps.js as a web UI service. The body never depends on the query.
 */
package org.solmerio.engine.service.base;

import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Service to send out an empty JavaScript file to be provided, e.g. when no
 * {@code "deps.js"} is available during development.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "deps.js", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides an empty JavaScript file consisting of a single space. "
		+ "This is used, for example, to provide the deps.js file required by closure in development mode. "
		+ "This way, we can avoid multiple error messages.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a JavaScript file.", description = "Provides an empty JavaScript file.")
public class EmptyJavaScriptService extends AutoCachingServiceBase {

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) {
		// The single space matches the service description, and every call returns the same
		// one-character script.
		return new HttpResult(EMimeType.JAVASCRIPT, " ");
	}
}
