package org.solmerio.engine.service.api.cache;

import java.security.Principal;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.solmerio.engine.service.api.cache.ServerCacheInterceptor.CachedEntity;

/**
 * Filter for cached resource methods without ETag contributors (see {@link CacheFeature}):
 * answers a request from the server-side response cache of the {@link ServerCacheInterceptor} if
 * it holds the response for the same request URI, accepted media types and user; otherwise marks
 * the request so that the interceptor stores its response. Responses other than 200 OK are not
 * stored. As it runs after the authentication and authorization filters, a cached response is only
 * returned to users who may access the resource.
 */
public class ServerCacheHitFilter implements ContainerRequestFilter, ContainerResponseFilter {

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext) {
		String key = createCacheKey(requestContext);
		CachedEntity cached = ServerCacheInterceptor.getCachedEntity(key);
		if (cached != null) {
			requestContext.abortWith(Response.ok(cached.content(), cached.mediaType()).build());
			return;
		}
		requestContext.setProperty(ServerCacheInterceptor.CACHE_KEY_PROPERTY, key);
	}

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		if (responseContext.getStatus() != Response.Status.OK.getStatusCode()) {
			requestContext.setProperty(ServerCacheInterceptor.DO_NOT_CACHE_PROPERTY, true);
		}
	}

	/** Creates the cache key of the request from its URI, the accepted media types and the user. */
	private static String createCacheKey(ContainerRequestContext requestContext) {
		String user = "";
		if (requestContext.getSecurityContext() != null) {
			Principal principal = requestContext.getSecurityContext().getUserPrincipal();
			if (principal != null) {
				user = principal.getName();
			}
		}
		return requestContext.getUriInfo().getRequestUri() + "\n"
				+ requestContext.getHeaderString(HttpHeaders.ACCEPT) + "\n" + user;
	}
}
