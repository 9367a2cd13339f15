package org.solmerio.engine.service.api.cache.etag.contributor;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * Implementations of this interface contribute a fragment used to compute the ETag, i.e. a fingerprint of the current
 * state of the resource.
 * <p>
 * The returned string should change whenever a GET-request to the resource would return a different result.
 */
public interface IETagContributor {

	/**
	 * See class description.
	 */
	String generateETagFragment(ContainerRequestContext requestContext, ISolmeRioServiceInfo serviceInfo) throws Exception;

}
