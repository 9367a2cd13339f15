/*
 * Handles the GitHub OAuth callback, which is a GET carrying a required code and an optional
 * state. process uses GitHubUtils and the application description from the base class to exchange
 * the code for an access token. It then resolves the matching user in the global user index,
 * creating one if that is enabled. It redirects with a new session cookie, or to the login page if
 * no suitable user results. A failed token exchange becomes NotAuthenticatedException, and a
 * failed GitHub call during the user lookup becomes InternalServiceException. redirectToTarget
 * cleans the state value into a local path before attaching the session.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.service.webhook.GitHubServiceBase;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.NotAuthenticatedException;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The {@link GitHubAuthenticationService} is called by GitHub after a successful
 * login attempt of the configured app. It resolves the SSO token and creates a
 * user session
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "github-oauth", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Handles the redirection of the GitHub OAuth authentication.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Redirect to state target",
		description = "Redirects the user to the target that has been passed in the state parameter or " +
				"dashboard.html if it does not exist.")
@ASolmeRioServiceParameterDocs({
		// The parameter docs point to the constants, so the documented names stay the same as the
		// names process reads.
		@ASolmeRioServiceParameterDoc(name = GitHubAuthenticationService.CODE_PARAMETER_NAME, description = "The authentication code from GitHub."),
		@ASolmeRioServiceParameterDoc(name = GitHubAuthenticationService.STATE_PARAMETER_NAME, description = "The state that was passed to GitHub.")
})
public class GitHubAuthenticationService extends GitHubServiceBase {

	/** The name of the query parameter containing the received token. */
	public static final String CODE_PARAMETER_NAME = "code";

	/** The name of the query parameter containing the returned state . */
	public static final String STATE_PARAMETER_NAME = "state";

	/** Exchanges the code for an access token and redirects the authenticated user. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		// Only the code is required; if state is absent it arrives as null, and redirectToTarget
		// then falls back to the dashboard.
		query.requireParameter(CODE_PARAMETER_NAME);
		String code = query.getStringParameter(CODE_PARAMETER_NAME);
		String state = query.getStringParameter(STATE_PARAMETER_NAME);
		GitHubApplicationDescription applicationDescription = openApplicationDescription();
		// The token exchange runs before any index is opened, so a rejected code stops the request
		// without touching user data.
		String accessToken = requestAccessToken(code, applicationDescription);
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);

		try {
			// createUserOnFirstLogin decides whether an unknown GitHub account gets a new user,
			// and the message broker is passed along to that lookup.
			Optional<User> user = GitHubUtils
					.getOrCreateAuthenticatedUser(accessToken,
							applicationDescription.createUserOnFirstLogin, userIndex,
							getServiceInfo()
									.getMessageBroker());
			// Both an empty result and a user whose authenticator string does not begin with
			// "GitHubOAuth" are sent to the login page, and no session is created for them.
			if (!user.isPresent() || !user.get().getAuthenticator().startsWith("GitHubOAuth")) {
				// user is authenticated but missing in Melnevo, redirect to login page
				return HttpResult.createRedirect("/login.html", getServiceInfo());
			}

			return redirectToTarget(user.get(), state);
		} catch (AuthenticationToolServiceException e) {
			throw new InternalServiceException("Communication with GitHub failed", e);
		}
	}

	// Turns ServiceCallException into NotAuthenticatedException, so a bad or expired code is
	// reported as an authentication failure.
	private static String requestAccessToken(String code, GitHubApplicationDescription applicationDescription)
			throws ServiceException {
		try {
			return GitHubUtils.requestAccessToken(code, applicationDescription);
		} catch (ServiceCallException e) {
			throw new NotAuthenticatedException(
					"Failed to get access token from GitHub", e);
		}
	}

	/** Redirects the user to the given target and creates a session for the user. */
	private HttpResult redirectToTarget(User user, String state) throws StorageException {
		String redirectionTarget = state;
		// The regex removes one leading run of slashes, backslashes, whitespace and control
		// characters. For example "//host/page" becomes "host/page", which is redirected as
		// "/host/page", a path on this server.
		if (redirectionTarget != null) {
			// the target is always resolved relative to this server
			redirectionTarget = redirectionTarget.replaceFirst("^[/\\\\\\s\\p{Cntrl}]+", "");
		}

		// This covers a null state and also a state that was empty after stripping, such as "///";
		// both lead to dashboard.html.
		if (StringUtils.isEmpty(redirectionTarget)) {
			redirectionTarget = "dashboard.html";
		}

		// The stripped target can never begin with a slash, so the redirect path begins with
		// exactly one.
		HttpResult result = HttpResult.createRedirect("/" + redirectionTarget, getServiceInfo());

		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		// The session cookie header is added to the redirect result that was just built, so the
		// user arrives at the target already logged in.
		return getServiceInfo().getAuthenticationRequestHandler()
				.createSessionCookieHeader(user, result, getServiceInfo(), sessionIndex, true);
	}
}
