package org.solmerio.lib.commons.options;

/** Thrown if the command line contains an unknown option or an invalid option value. */
public class OptionException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public OptionException(String message) {
		super(message);
	}

	/** Constructor. */
	public OptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
