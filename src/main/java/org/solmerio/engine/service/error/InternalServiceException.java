package org.solmerio.engine.service.error;

/**
 * The {@link ServiceException} to be thrown if processing a request fails on
 * the server side, e.g. due to storage problems. Results in HTTP status 500.
 */
public class InternalServiceException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** HTTP status code "Internal Server Error". */
	private static final int INTERNAL_SERVER_ERROR = 500;

	/** Constructor. */
	public InternalServiceException(String message) {
		super(message, INTERNAL_SERVER_ERROR);
	}

	/** Constructor. */
	public InternalServiceException(String message, Throwable t) {
		super(message, t, INTERNAL_SERVER_ERROR);
	}

	/** Constructor using the message of the given cause. */
	public InternalServiceException(Throwable t) {
		super(t.getMessage(), t, INTERNAL_SERVER_ERROR);
	}
}
