/*
 * Runs before resource matching with priority 2. It creates a ServiceProfilingSupport bound to the
 * request context and attaches it through ServiceProfilingFactory. This lets an IServiceProfiler
 * be injected later, such as in ServiceProfilingSupportFilter, which finishes profiling on the
 * response.
 */
package org.solmerio.engine.service.api.provider;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.handler.IServiceProfiler;
import org.solmerio.engine.service.handler.ServiceProfilingSupport;

/**
 * Provider that attaches a {@link ServiceProfilingSupport} as {@link IServiceProfiler} to each request.
 */
@Provider
@PreMatching
@Priority(2)
public class ServiceProfilingProvider implements ContainerRequestFilter {

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext) {
		// The profiler is bound to this request's context, so a new one is made for each request.
		IServiceProfiler serviceProfiler = new ServiceProfilingSupport(requestContext);
		ServiceProfilingFactory.attachTo(requestContext, serviceProfiler);
	}
}
