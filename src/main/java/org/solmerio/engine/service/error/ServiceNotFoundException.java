package org.solmerio.engine.service.error;

/**
 * Error thrown if we cannot find a service implementation for a query path.
 */
public class ServiceNotFoundException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public ServiceNotFoundException(String message) {
		// Status 404 is sent when no service matches the query path.
		super(message, 404);
	}

	/** Constructor. */
	public ServiceNotFoundException(String message, Throwable t) {
		super(message, t, 404);
	}

}
