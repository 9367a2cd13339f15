package org.solmerio.engine.service.api.authentication;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.annotation.Priority;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceHandlerUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A filter which handles the request authentication.
 */
@Priority(1000)
public class AuthenticationFilter implements ContainerRequestFilter {

	/** Static context of the service */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext)
			throws IOException {
		// A null result means the request carried no acceptable credentials; any ServiceException
		// during authentication surfaces as a 500 rather than a 401.
		SecurityContext securityContext = createVerifiedSecurityContext(requestContext);

		if (securityContext == null) {
			// The login redirect or 401 response replaces the resource response, so the resource
			// method is not invoked for this request.
			requestContext.abortWith(handleUnauthenticatedUser(requestContext));
		}

		requestContext.setSecurityContext(securityContext);
	}

	/** Create a security context for the request if it is authenticated */
	private SecurityContext createVerifiedSecurityContext(
			ContainerRequestContext requestContext) {
		try {
			User user = staticServiceContext.getAuthenticationRequestHandler()
					.authenticate(requestContext);

			// A null user is the only path that reaches handleUnauthenticatedUser; usage recording
			// and context creation are skipped.
			if (user == null) {
				return null;
			}

			String projectOrAlias = ServiceHandlerUtils
					.determineProject(requestContext);

			// Access is recorded only for authenticated users, keyed by project or alias as
			// resolved from the request.
			staticServiceContext.getLoadRecorder().updateUserAccess(
					projectOrAlias, user.getUsername());

			return new BasicSecurityContext(user);
		} catch (ServiceException e) {
			// Failures of the authentication backend are reported as server errors, not as missing
			// login, so clients are not sent to the login page.
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Handle an unauthenticated user. For html pages the user is automatically
	 * redirected to a login page if they access an html page. For all other
	 * pages an unauthorized http code is returned.
	 */
	public static Response handleUnauthenticatedUser(
			ContainerRequestContext requestContext) throws IOException {

		// redirect accesses to html pages to the login page
		String target = requestContext.getUriInfo().getPath();
		// Only HTML page requests get a redirect, because a browser can follow it; API clients get
		// a plain 401 they can handle themselves.
		if (HttpRequestUtils.isHtmlRequest(target)) {
			// The original path is URL-encoded into the target parameter, so a path such as "a
			// b.html" becomes "a+b.html" and survives the round trip through the login page.
			String redirectUrl = "login.html?target="
					+ URLEncoder.encode(target, FileSystemUtils.UTF8_ENCODING);
			return Response.seeOther(parseToURI(redirectUrl)).build();
		}

		// return a 401 - Unauthorized for other pages
		String content = HttpRequestUtils.getHttpExceptionPage(requestContext,
				Response.Status.UNAUTHORIZED.getStatusCode(),
				new NotAuthorizedException("Not authorized!"));
		// The body is an HTML error page built from the request, paired with the 401 status.
		return Response.status(Response.Status.UNAUTHORIZED).entity(content)
				.build();

	}

	/** Safely parse a string to an uri */
	private static URI parseToURI(String redirectUrl) {
		// Any URISyntaxException is rethrown as a 500, since the redirect string is built here and
		// not taken from user input unencoded.
		try {
			return new URI(redirectUrl);
		} catch (URISyntaxException e) {
			throw new InternalServerErrorException(e);
		}
	}

	/** Retrieve the user from a ContainerRequestContext */
	public static User getUser(ContainerRequestContext requestContext) {
		SecurityContext securityContext = requestContext.getSecurityContext();
		// Only contexts installed by this filter carry a User; any other SecurityContext yields
		// null.
		if (securityContext instanceof BasicSecurityContext) {
			return ((BasicSecurityContext) securityContext).getUserPrincipal()
					.getUser();
		}
		return null;
	}

}
