package org.solmerio.lib.commons.error;

/** Thrown when a text does not have the format expected by its parser. */
public class FormatException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public FormatException(String message) {
		super(message);
	}
}
