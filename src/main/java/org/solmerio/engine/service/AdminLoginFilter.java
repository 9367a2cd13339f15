package org.solmerio.engine.service;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

import org.solmerio.engine.service.authentication.SecurityUtils;

/**
 * Filter that adds the "admin"/"admin" username/password combination to all
 * requests that do not already carry an authorization header.
 */
/* package */ class AdminLoginFilter implements ClientRequestFilter {

	/** {@inheritDoc} */
	@Override
	public void filter(ClientRequestContext requestContext) {
		// An existing Authorization header always wins, so callers that set their own credentials
		// are never overridden with the fixed login.
		if (requestContext.getStringHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
			// Preserve original authentication header
			return;
		}
		// The header value is built fresh for each request that lacks one.
		String secret = SecurityUtils.getBasicAuthenticationHeader("admin", "admin");
		requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, secret);
	}
}
