package org.solmerio.engine.persistence.store;

/** Exception thrown if a schema is not found. */
public class SchemaNotFoundException extends StorageException {

	/** Default serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** Constructs a schema not found exception with the given message. */
	public SchemaNotFoundException(String msg) {
		// As a StorageException subtype, a missing schema is caught by ordinary storage error
		// handling.
		super(msg);
	}

	/** Constructs a schema not found exception with the given message and cause. */
	public SchemaNotFoundException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

}
