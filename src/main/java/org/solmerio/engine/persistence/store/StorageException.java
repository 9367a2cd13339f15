package org.solmerio.engine.persistence.store;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Exception thrown when an operation on a storage (store, storage system or storage system provider) fails. It is a
 * {@link SolmeRioException}, so processors and triggers may throw it from their work methods.
 */
public class StorageException extends SolmeRioException {

	/** Default serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** Constructs an exception with the given message. */
	public StorageException(String message) {
		super(message);
	}

	/** Constructs an exception with the given message and cause. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructs an exception wrapping the given cause. */
	public StorageException(Throwable cause) {
		super(cause);
	}
}
