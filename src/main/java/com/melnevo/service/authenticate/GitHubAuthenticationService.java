/*
 * Completes a GitHub OAuth login from an anonymous GET that carries the code GitHub issued and an
 * optional state. process exchanges the code for an access token using the application
 * description, then finds the matching user or, if allowed, creates one. On success it answers
 * with a redirect and a new session cookie. A missing user, or one with a non-GitHub
 * authenticator, is sent back to the login page. redirectToTarget turns the state into a
 * root-relative path with stripLeadingSeparators, and falls back to dashboard.html.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.service.webhook.GitHubServiceBase;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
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

/** OAuth endpoint for GitHub authentication */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "github-oauth", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Handles the redirection of the GitHub OAuth authentication.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Redirect to state target", description = "Redirects the user to the target that has been passed in the "
		+ "state parameter or dashboard.html if it does not exist.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = GitHubAuthenticationService.CODE_PARAMETER_NAME, description = "The authentication code from GitHub."),
		@ASolmeRioServiceParameterDoc(name = GitHubAuthenticationService.STATE_PARAMETER_NAME, description = "The state that was passed to GitHub.") })
public class GitHubAuthenticationService extends GitHubServiceBase {

	/** Name of the request parameter for the authentication code provided by GitHub */
	public static final String CODE_PARAMETER_NAME = "code";

	/** Name of the state parameter that contains the request redirection */
	public static final String STATE_PARAMETER_NAME = "state";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		// Only code is required; a missing state leads to the dashboard.html fallback in
		// redirectToTarget.
		query.requireParameter(CODE_PARAMETER_NAME);

		String accessCode = query.getStringParameter(CODE_PARAMETER_NAME);
		String state = query.getStringParameter(STATE_PARAMETER_NAME);
		// The description is used both for the token exchange and for the createUserOnFirstLogin
		// flag passed below.
		GitHubApplicationDescription description = openApplicationDescription();
		String accessToken = requestAccessToken(accessCode, description);

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		try {
			// The flag decides whether an unknown GitHub account yields a newly created user or an
			// empty result.
			Optional<User> user = GitHubUtils.getOrCreateAuthenticatedUser(accessToken,
					description.createUserOnFirstLogin, userIndex, getServiceInfo().getMessageBroker());
			// An empty result, or a user whose authenticator does not start with "GitHubOAuth",
			// gets no session; only GitHub-authenticated users are logged in by this endpoint.
			if (!user.isPresent() || !user.get().getAuthenticator().startsWith("GitHubOAuth")) {
				return HttpResult.createRedirect("/login.html", getServiceInfo());
			}

			return redirectToTarget(user.get(), state);
		} catch (AuthenticationToolServiceException e) {
			throw new InternalServiceException("Communication with GitHub failed", e);
		}
	}

	// A failed code exchange becomes a ServiceException with status 401, so a rejected code is
	// reported as unauthorized rather than as a server error.
	private static String requestAccessToken(String authenticationCode, GitHubApplicationDescription description)
			throws ServiceException {
		try {
			return GitHubUtils.requestAccessToken(authenticationCode, description);
		} catch (ServiceCallException e) {
			throw new ServiceException("Failed to get access token from GitHub", e,
					401) {
				// ServiceException is abstract; this one carries status 401 (Unauthorized).
				private static final long serialVersionUID = 1L;
			};
		}
	}

	private HttpResult redirectToTarget(
			User user, String state)
			throws StorageException {
		// Example: state "//other.example/x" is stripped to "other.example/x" and the redirect
		// goes to "/other.example/x", a path on this server; null, "/" or " /" end up empty and
		// fall back to dashboard.html.
		String redirectionTarget = state;
		if (redirectionTarget != null) {
			redirectionTarget = stripLeadingSeparators(redirectionTarget);
		}
		if (StringUtils.isEmpty(redirectionTarget)) {
			redirectionTarget = "dashboard.html";
		}
		// Prefixing exactly one "/" to the stripped target keeps the redirect root-relative.
		HttpResult result = HttpResult.createRedirect("/" + redirectionTarget, getServiceInfo());
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		// The session cookie is added to the redirect itself, so the browser holds the session
		// when it reaches the target.
		return getServiceInfo().getAuthenticationRequestHandler().createSessionCookieHeader(user, result, getServiceInfo(), sessionIndex,
				true);

	}

	/**
	 * Removes leading slashes, backslashes, whitespace and control characters,
	 * so that the target stays a path relative to the server root.
	 */
	private static String stripLeadingSeparators(String target) {
		// Advances past every leading '/', '\\', whitespace or ISO control character; if all
		// characters match, start equals the length and the result is "", e.g. "\\\t/login" gives
		// "login" and "//" gives "".
		int start = 0;
		while (start < target.length()) {
			char c = target.charAt(start);
			if (c != '/' && c != '\\' && !Character.isWhitespace(c) && !Character.isISOControl(c)) {
				break;
			}
			start++;
		}
		return target.substring(start);
	}

}
