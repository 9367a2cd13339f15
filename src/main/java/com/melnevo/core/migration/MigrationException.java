package com.melnevo.core.migration;

/** Signals that data could not be migrated to a newer version. */
public class MigrationException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MigrationException(String message) {
		super(message);
	}

	/** Constructor. */
	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public MigrationException(Throwable cause) {
		super(cause);
	}
}
