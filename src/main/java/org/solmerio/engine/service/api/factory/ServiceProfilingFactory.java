package org.solmerio.engine.service.api.factory;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.handler.IServiceProfiler;

/**
 * {@link Factory} that provides a servlet's {@link IServiceProfiler}.
 */
public class ServiceProfilingFactory extends PropertyBasedFactoryBase<IServiceProfiler> {

	/** Property key. */
	public static final String KEY = IServiceProfiler.class.getName();

	/** Constructor. */
	public ServiceProfilingFactory() {
		super(KEY);
	}

	/** Utility method for attaching the profiler to a request. */
	public static void attachTo(ContainerRequestContext context, IServiceProfiler serviceProfiler) {
		// The key matches the one this factory reads from, so the profiler set here is what gets
		// injected for the same request.
		context.setProperty(KEY, serviceProfiler);
	}
}
