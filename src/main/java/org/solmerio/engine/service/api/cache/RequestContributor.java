package org.solmerio.engine.service.api.cache;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * An ETag contributor for resources whose result depends on the request only through its URI: the fragment is the
 * request URI including path and query parameters, so that requests for other paths or with other parameters get
 * other ETags.
 */
public class RequestContributor implements IETagContributor {

	/** {@inheritDoc} */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, ISolmeRioServiceInfo serviceInfo) {
		return requestContext.getUriInfo().getRequestUri().toString();
	}
}
