/*
 * Handles a POST login: it parses a Credentials payload, checks the username and password through
 * the AuthenticationManager singleton against the global user and server option indexes, and on
 * success attaches a new session through the inherited appendNewSession. A failed login does not
 * throw; it returns an ordinary plain-text result with a message, so clients must compare the
 * payload with "success". Credentials is a Jackson-bound holder whose stayLoggedIn flag decides
 * whether the session cookie outlives the browser.
 */
package org.solmerio.engine.service.authentication;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Service invoked to perform a login. Expects username and password.
 */
@ASolmeRioService(id = "login/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioAnonymousService
@ASolmeRioServiceDoc(description = "Performs a login via username and password.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' or an error message.",
        description = "Expects an instance of class Credentials as payload.")
public class LoginService extends LoginServiceBase {

    /** The name of the login page URL. */
    public static final String LOGIN_PAGE_URL = "login.html";

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // Any method other than POST is rejected before the payload is read.
        query.checkMethod(EHttpMethod.POST);
        Credentials credentials = parseObjectFromHttpWithNullCheck(query, Credentials.class);

        // A null context opens the global instance; the option index is passed along because
        // IUserAuthenticator.authenticate takes a ServerOptionIndex.
        UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
        ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);
        User user = AuthenticationManager.getInstance()
                .authenticate(credentials.username, credentials.password, userIndex, optionIndex);

        // Null covers both an unknown user and a wrong password, so one message answers both
        // cases.
        if (user == null) {
            return new HttpResult(EMimeType.PLAIN, "Invalid user name or password");
        }

        // The session is added to this success result; appendNewSession hands back the result to
        // send, so its return value must be used.
        HttpResult result = new HttpResult(EMimeType.PLAIN, "success");
        return appendNewSession(result, user, credentials.stayLoggedIn);
    }

    /** Class to describe credentials which will made available as HTTP payload. */
    public static final class Credentials {

        /** User name. */
        @JsonProperty("username")
        public String username;

        /** Password. */
        @JsonProperty("password")
        public String password;

        /**
         * Whether the session cookie should persist once the browser is closed.
         * Default value is false.
         */
        @JsonProperty("stayLoggedIn")
        public boolean stayLoggedIn;
    }
}
