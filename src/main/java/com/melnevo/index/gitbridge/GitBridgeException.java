package com.melnevo.index.gitbridge;

/**
 * Signals a failure while transferring exported sources (e.g. ABAP exports) into a Git repository: reading the
 * export, updating the work tree or committing.
 */
public class GitBridgeException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GitBridgeException(String message) {
		super(message);
	}

	/** Constructor. */
	public GitBridgeException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public GitBridgeException(Throwable cause) {
		super(cause);
	}
}
