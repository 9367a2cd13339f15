/*
 * Serves scripts produced by the bundle's JavaScript manager. getScript passes the request target,
 * as the script name, to obtainScript together with the service logger and returns the text it
 * gets back. A null result becomes a bad-request error that names the script. A SolmeRioException
 * from the manager becomes an internal service error.
 */
package com.melnevo.ui.service;

import com.melnevo.ui.BundleContext;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.JavaScriptServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * This service returns the JavaScript files obtained from the JavaScript
 * manager.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = JavaScriptService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Javascript files based on the JavaScript manager.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the JavaScript file", description = "Returns the JavaScript code.")
public class JavaScriptService extends JavaScriptServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "javascripts";

	/** Returns the JavaScript file. */
	@Override
	protected String getScript(HttpQuery query)
			throws InternalServiceException, BadRequestException {
		try {
			String scriptFileName = query.getTarget();
			String result = BundleContext.getInstance()
					.getJavaScriptManager()
					.obtainScript(scriptFileName, getLogger());
			// Null means the manager has no script by that name; reporting it as a bad request
			// keeps a missing script apart from a failure inside the manager.
			if (result == null) {
				throw new BadRequestException(
						"JavaScript not found: " + scriptFileName);
			}
			return result;
		} catch (SolmeRioException e) {
			// Keeps the manager's exception as the cause and repeats its message in the error
			// text.
			throw new InternalServiceException(
					"Could not obtain JavaScript: " + e.getMessage(), e);
		}
	}
}
