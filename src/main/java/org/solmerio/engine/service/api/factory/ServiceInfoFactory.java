package org.solmerio.engine.service.api.factory;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * {@link Factory} that provides a service's {@link ISolmeRioServiceInfo}.
 */
public class ServiceInfoFactory extends PropertyBasedFactoryBase<ISolmeRioServiceInfo> {

	/** Property key. */
	public static final String KEY = ISolmeRioServiceInfo.class.getName();

	/** Constructor. */
	public ServiceInfoFactory() {
		super(KEY);
	}

	/** Utility method for attaching the service info to a request. */
	public static void attachTo(ContainerRequestContext requestContext, ISolmeRioServiceInfo serviceInfo) {
		// The key matches the one this factory reads from, so the value set here is what provide()
		// returns for the same request.
		requestContext.setProperty(KEY, serviceInfo);
	}
}
