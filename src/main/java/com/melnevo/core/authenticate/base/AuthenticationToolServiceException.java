package com.melnevo.core.authenticate.base;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base exception for all exceptions thrown during the execution of authentication tool STRATEGIES. Similar to the
 * {@link ServiceException}, but not specific to a single strategy.
 */
public class AuthenticationToolServiceException extends SolmeRioException {

	/** Default */
	private static final long serialVersionUID = 1L;

	/** Exception with message */
	public AuthenticationToolServiceException(String message) {
		// Message-only constructor used when there is no underlying cause.
		super(message);
	}

	/** Exception with message and cause */
	public AuthenticationToolServiceException(String message, Throwable cause) {
		// Keeps the cause so the original stack trace is still available when the error is logged.
		super(message, cause);

	}

}
