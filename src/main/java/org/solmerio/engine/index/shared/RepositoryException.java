package org.solmerio.engine.index.shared;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Thrown when accessing a repository (version control system, artifact store,
 * issue tracker, ...) fails.
 */
public class RepositoryException extends SolmeRioException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Creates an exception caused by the given throwable. */
	public RepositoryException(Throwable cause) {
		super(cause);
	}

	/** Creates an exception with the given message and cause. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
