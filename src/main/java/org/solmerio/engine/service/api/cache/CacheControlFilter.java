package org.solmerio.engine.service.api.cache;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Response filter that sets the Cache-Control header of the response, registered per resource
 * method by the {@link CacheFeature}. A cache-control value that the request handling stored as
 * request property {@value #CACHE_CONTROL_PROPERTY} (the legacy service handler does so for its
 * cacheable services) takes precedence over the method's {@link CacheControl}. The ETag computed by
 * the {@link ETagRevalidationFilter} (request property {@value #ETAG_PROPERTY}) is sent as ETag
 * header. Headers the resource set itself are kept.
 */
public class CacheControlFilter implements ContainerResponseFilter {

	/** Request property holding a cache-control header value decided during request handling. */
	public static final String CACHE_CONTROL_PROPERTY = "cache-control";

	/** Request property holding the ETag of the response. */
	public static final String ETAG_PROPERTY = "etag";

	/** The cache control of the resource method. */
	private final CacheControl cacheControl;

	/** Constructor. */
	public CacheControlFilter(CacheControl cacheControl) {
		this.cacheControl = cacheControl;
	}

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		MultivaluedMap<String, Object> headers = responseContext.getHeaders();
		if (!headers.containsKey(HttpHeaders.CACHE_CONTROL)) {
			Object requestCacheControl = requestContext.getProperty(CACHE_CONTROL_PROPERTY);
			if (requestCacheControl != null) {
				headers.putSingle(HttpHeaders.CACHE_CONTROL, requestCacheControl);
			} else {
				headers.putSingle(HttpHeaders.CACHE_CONTROL, cacheControl);
			}
		}

		Object etag = requestContext.getProperty(ETAG_PROPERTY);
		if (etag != null && !headers.containsKey(HttpHeaders.ETAG)) {
			headers.putSingle(HttpHeaders.ETAG, etag);
		}
	}
}
