package org.solmerio.engine.service.api.filter.response;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.handler.IServiceProfiler;
import org.solmerio.engine.service.handler.IStaticServiceContext;

/**
 * Post processes the response by running {@link IServiceProfiler#finishProfilingAndAppendResults} as well as
 * updating the session expiration via the authentication request handler.
 */
@Provider
public class ServiceProfilingSupportFilter implements ContainerResponseFilter {

	/** See {@link IServiceProfiler}. */
	@Context
	private IServiceProfiler serviceProfiler;

	/** See {@link IStaticServiceContext}. */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {
		// Profiling results are appended before the session update, so they are on the response
		// even when that update fails.
		serviceProfiler.finishProfilingAndAppendResults(response);
		try {
			// A storage failure while extending the session turns the whole response into a server
			// error.
			staticServiceContext.getAuthenticationRequestHandler().updateSessionExpiration(requestContext, response);
		} catch (StorageException e) {
			throw new InternalServerErrorException(e);
		}
	}

}
