package org.solmerio.lib.commons.utils;

/**
 * Thrown by the private constructor of a utility class (a class with only static members), so that it can not be
 * instantiated, not even through reflection.
 */
public class UtilsInstantiationNotSupportedException extends UnsupportedOperationException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UtilsInstantiationNotSupportedException() {
		super("Utility classes must not be instantiated");
	}
}
