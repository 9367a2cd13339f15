/*
 * Handles a GET logout by first building a redirect to LoginService.LOGIN_PAGE_URL. It then lets
 * the service's authentication request handler remove the session cookie from that redirect,
 * passing the query, the global session index and the message broker along.
 */
package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service which terminates the current session and redirects to the login page.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "logout", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Performs a logout of the currently logged in user and redirects to the login page.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A redirect to the login page.",
        description = "Invalidates the current session.")
public class LogoutService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		// The redirect is built before the cookie removal so that removal is applied to the
		// response actually sent.
		HttpResult result = HttpResult.createRedirect(LoginService.LOGIN_PAGE_URL, getServiceInfo());

		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		// The handler's returned result replaces the plain redirect, since that returned result
		// carries the cookie change.
		result = getServiceInfo().getAuthenticationRequestHandler()
			.removeSessionCookie(query, result, getServiceInfo(), sessionIndex, getServiceInfo().getMessageBroker());

		return result;
	}
}
