package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.error.ServiceException;

/** 
 * 
 * Service exception for unauthorized service invocations. Translates directly to HTTP code 403. 
 */
public class UnauthorizedException extends ServiceException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            message describing the problem
	 */
	public UnauthorizedException(String message) {
		// Both constructors pass status 403, so an unauthorized call is always reported as
		// forbidden, whatever the cause.
		super(message, 403);
	}

	/**
	 * @param message
	 *            message describing the problem
	 * @param t
	 *            exception that caused this exception (can be null)
	 */
	public UnauthorizedException(String message, Throwable t) {
		super(message, t, 403);
	}
}
