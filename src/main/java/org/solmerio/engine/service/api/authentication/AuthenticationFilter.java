package org.solmerio.engine.service.api.authentication;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.annotation.Priority;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Providers;

import org.solmerio.engine.service.api.util.JaxRsFormDataProvider;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceHandlerUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Authenticates an incoming user based on an {@link IAuthenticationHandler}. */
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {

	/** The currently registered static service context. */
	@Context
	private IStaticServiceContext staticServiceContext;

	/**
	 * {@link Providers} instance for getting a MessageBodyReader for the multipart request if required.
	 */
	@Context
	private Providers providers;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// Authentication runs before authorization because of the AUTHENTICATION priority, so
		// later filters can read the user from the security context set here.
		SecurityContext securityContext = createVerifiedSecurityContext(requestContext);
		if (securityContext == null) {
			// abortWith stops the request from reaching the resource, but execution goes on to the
			// next line, which sets a null security context on the aborted request.
			requestContext.abortWith(handleUnauthenticatedUser(requestContext));
		}
		requestContext.setSecurityContext(securityContext);
	}

	/**
	 * Tries to authenticate the user by calling the registered {@link IAuthenticationHandler}. If no user was returned
	 * unauthenticated is assumed and <code>null</code> is returned. Otherwise a basic security context is created.
	 */
	private SecurityContext createVerifiedSecurityContext(ContainerRequestContext requestContext) {
		try {
			// A ServiceException from the handler becomes a 500, not a 401, so an internal failure
			// is not reported as bad credentials.
			User user = staticServiceContext.getAuthenticationRequestHandler().authenticate(requestContext,
					new JaxRsFormDataProvider(requestContext, providers));
			if (user == null) {
				// authentication entry was found, but it returned no user, we assume this is expected behavior
				return null;
			}

			// updating the last access time is done when a user actually successfully authenticated
			String projectOrAlias = ServiceHandlerUtils.determineProject(requestContext);
			// The access time is recorded only after a user has been resolved, so failed logins
			// never update it.
			staticServiceContext.getLoadRecorder().updateUserAccess(projectOrAlias, user.getUsername());

			// getUser depends on this concrete type; another SecurityContext implementation would
			// make getUser return null.
			return new BasicSecurityContext(user);
		} catch (ServiceException e) {
			throw new InternalServerErrorException(e);
		}
	}

	/** Handles unauthenticated access to resources. */
	public static Response handleUnauthenticatedUser(ContainerRequestContext requestContext) throws IOException {
		String target = requestContext.getUriInfo().getPath();
		// Browser page requests are sent to the login page, and API clients get a 401 instead, so
		// scripts never receive an HTML login form.
		if (HttpRequestUtils.isHtmlRequest(target)) {
			// redirect to login page.
			String redirectUrl = "login.html?target=" + URLEncoder.encode(target, FileSystemUtils.UTF8_ENCODING);
			// This is a 303 to a relative URI, which the client resolves against the current
			// request location.
			return Response.seeOther(parseToURI(redirectUrl)).build();
		}

		// non-HTML requests get an error page with status unauthorized.
		String content = HttpRequestUtils.getHttpExceptionPage(requestContext, Response.Status.UNAUTHORIZED
				.getStatusCode(), new NotAuthorizedException("Not authorized!", new Object[0]));
		return Response.status(Response.Status.UNAUTHORIZED).entity(content).build();
	}

	/**
	 * Parses a string to a {@link URI} throwing an {@link InternalServerErrorException} instead of an
	 * {@link URISyntaxException}.
	 */
	private static URI parseToURI(String redirectUrl) {
		try {
			return new URI(redirectUrl);
		} catch (URISyntaxException e) {
			// After URL encoding, only a malformed constant prefix could fail here, so a failure
			// is reported as a server error.
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Returns the authenticated user if the {@link ContainerRequestContext} contains a correct security context.
	 * Contrary to {@link ContainerRequestContext#getSecurityContext()} this method does not return a
	 * {@link SecurityContext} but some user object.
	 */
	public static User getUser(ContainerRequestContext requestContext) {
		// This returns null for unauthenticated or aborted requests, so callers must handle a null
		// result.
		SecurityContext securityContext = requestContext.getSecurityContext();
		if (securityContext instanceof BasicSecurityContext) {
			return ((BasicSecurityContext) securityContext).getUserPrincipal().getUser();
		}
		return null;
	}

}
