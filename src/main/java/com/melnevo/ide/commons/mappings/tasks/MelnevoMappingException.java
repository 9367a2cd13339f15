package com.melnevo.ide.commons.mappings.tasks;

/** An exception to indicate a problem during mapping. */
public class MelnevoMappingException extends Exception {
	/** Used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MelnevoMappingException(String message) {
		// Only a message is kept; no cause is attached.
		super(message);
	}
}
