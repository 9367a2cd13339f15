package org.solmerio.engine.service.error;

/**
 * Thrown if we read more bytes from an HTTP request than allowed.
 */
public class PayloadTooLargeException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public PayloadTooLargeException(String message) {
		// Status 413 also makes getHttpExceptionPage return only this message, with no stack
		// trace.
		super(message, 413);
	}
}
