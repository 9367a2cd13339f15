package com.melnevo.ide.commons.plugin.services;

/**
 * Thrown when stored plug-in settings cannot be read or written.
 */
public class MelnevoPersistenceException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MelnevoPersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
