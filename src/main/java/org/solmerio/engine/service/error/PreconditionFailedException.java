package org.solmerio.engine.service.error;

/**
 * The {@link ServiceException} to be thrown in case of pre-condition failure.
 */
public class PreconditionFailedException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public PreconditionFailedException(String message) {
		// Status 412 is what the client receives for a failed precondition.
		super(message, 412);
	}

	/** Constructor. */
	public PreconditionFailedException(String message, Throwable t) {
		super(message, t, 412);
	}

}
