package org.solmerio.lib.commons.clone;

/** Thrown if a deep copy of an object cannot be created. */
public class DeepCloneException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public DeepCloneException(String message) {
		super(message);
	}

	/** Constructor. */
	public DeepCloneException(String message, Throwable cause) {
		super(message, cause);
	}
}
