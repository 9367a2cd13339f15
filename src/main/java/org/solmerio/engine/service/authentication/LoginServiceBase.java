package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.User;

/**
 * Base class for {@code LoginServices}. Provides common interface for login
 * successes, i.e. error handling and redirect.
 */
public abstract class LoginServiceBase extends SolmeRioServiceBase {

    /** Appends a session cookie for the given user to the given result. */
    protected HttpResult appendNewSession(HttpResult result, User user,
                                          boolean stayLoggedIn) throws StorageException {
        // Sessions are stored in the global index, so the token is valid across every scope of
        // this server.
        SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);

        ISolmeRioServiceInfo serviceInfo = getServiceInfo();
        // Creating the token and writing the cookie are both delegated to the configured
        // authentication request handler.
        return serviceInfo.getAuthenticationRequestHandler()
                .createSessionCookieHeader(user, result, serviceInfo, sessionIndex, stayLoggedIn);
    }
}
