package org.solmerio.engine.service.error;

/**
 * The {@link ServiceException} to be thrown if the request of the client is
 * invalid, e.g. a missing or malformed parameter. Results in HTTP status 400.
 */
public class BadRequestException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** HTTP status code "Bad Request". */
	private static final int BAD_REQUEST = 400;

	/** Constructor. */
	public BadRequestException(String message) {
		super(message, BAD_REQUEST);
	}

	/** Constructor. */
	public BadRequestException(String message, Throwable t) {
		super(message, t, BAD_REQUEST);
	}
}
