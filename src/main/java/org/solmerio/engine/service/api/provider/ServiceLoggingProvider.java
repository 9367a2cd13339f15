/*
 * Runs before resource matching, with the lowest priority value among these providers. For every
 * request it increments the load recorder's service-call counter and attaches a new
 * RecordingLogger through ServiceLoggerFactory.
 */
package org.solmerio.engine.service.api.provider;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.index.run.RecordingLogger;
import org.solmerio.engine.service.api.factory.ServiceLoggerFactory;
import org.solmerio.engine.service.handler.IStaticServiceContext;

/**
 * Provider that counts the service calls and sets up the service logging.
 */
@Provider
@PreMatching
@Priority(1)
public class ServiceLoggingProvider implements ContainerRequestFilter {

	/** See {@link IStaticServiceContext}. */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext) {
		// Counting happens before matching, so requests that match no resource method are counted
		// too.
		staticServiceContext.getLoadRecorder().incServiceCalls();

		// A new logger per request keeps each call's recorded messages and counts separate from
		// those of other calls.
		RecordingLogger logger = new RecordingLogger();
		ServiceLoggerFactory.attachTo(requestContext, logger);
	}
}
