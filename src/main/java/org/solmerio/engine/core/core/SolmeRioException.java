package org.solmerio.engine.core.core;

/**
 * Base class of the checked exceptions raised by the SolmeRio engine.
 */
public class SolmeRioException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Creates an exception caused by the given throwable. */
	public SolmeRioException(Throwable cause) {
		super(cause);
	}

	/** Creates an exception with the given message and cause. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}
}
