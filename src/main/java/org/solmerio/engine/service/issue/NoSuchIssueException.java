package org.solmerio.engine.service.issue;

import org.solmerio.engine.service.error.ServiceException;

/**
 * Exception corresponding to a 404 response (HTTP)
 */
public class NoSuchIssueException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Ctor.
	 * @param message Message.
	 */
	public NoSuchIssueException(String message) {
		// The 404 status makes the service layer answer with HTTP "not found" rather than a
		// generic error.
		super(message, 404);
	}

	/**
	 * Ctor.
	 * 
	 * @param message Message.
	 * @param t Cause.
	 */
	public NoSuchIssueException(String message, Throwable t) {
		super(message, t, 404);
	}

}
