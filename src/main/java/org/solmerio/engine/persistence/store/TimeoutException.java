package org.solmerio.engine.persistence.store;

/** An exception thrown when a method times out */
public class TimeoutException extends StorageException {

	/** Default serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TimeoutException(String message) {
		// Being a StorageException, a timeout reaches existing storage error handlers.
		super(message);
	}

	/** Constructor wrapping the cause of the timeout. */
	public TimeoutException(Throwable cause) {
		super(cause);
	}
}
