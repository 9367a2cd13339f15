package org.solmerio.lib.commons.error;

/**
 * A runtime exception that is never thrown. Used as type argument for generic exception parameters (e.g. of a
 * factory) to state that no checked exception occurs.
 */
public final class NeverThrownRuntimeException extends RuntimeException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Not instantiable. */
	private NeverThrownRuntimeException() {
		// never thrown
	}
}
