package org.solmerio.engine.service.authentication;

import org.solmerio.engine.service.error.ServiceException;

/** Exception indicating that a user could not be authenticated by a query. */
public class NotAuthenticatedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public NotAuthenticatedException() {
		// Maps to HTTP status 401 Unauthorized.
		super("Not authenticated!", 401);
	}

	/** Constructor. */
	public NotAuthenticatedException(String message, Throwable t) {
		super(message, t, 401);
	}

}
