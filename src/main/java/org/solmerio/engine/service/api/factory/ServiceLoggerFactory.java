package org.solmerio.engine.service.api.factory;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.run.IRecordingLogger;

/**
 * {@link Factory} that provides a servlet's
 * {@link IRecordingLogger}.
 */
public class ServiceLoggerFactory extends PropertyBasedFactoryBase<IRecordingLogger> {

	/** Property key. */
	public static final String KEY = IRecordingLogger.class.getName();

	/** Constructor. */
	public ServiceLoggerFactory() {
		super(KEY);
	}

	/** Utility method for attaching the logger to a request. */
	public static void attachTo(ContainerRequestContext requestContext, IRecordingLogger logger) {
		// The key matches the one this factory reads from, so the logger set here is what gets
		// injected for the same request.
		requestContext.setProperty(KEY, logger);
	}
}
