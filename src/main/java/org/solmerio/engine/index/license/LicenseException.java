package org.solmerio.engine.index.license;

/**
 * Thrown when a license can not be read (a property is missing or malformed) or its signature can not be checked.
 */
public class LicenseException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public LicenseException(String message) {
		super(message);
	}

	/** Creates an exception with the given message and cause. */
	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
