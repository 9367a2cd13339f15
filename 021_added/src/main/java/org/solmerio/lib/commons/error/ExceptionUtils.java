package org.solmerio.lib.commons.error;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for exceptions. */
public final class ExceptionUtils {

	/** Utility class, not to be instantiated. */
	private ExceptionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Adds the given exception as suppressed exception to the given throwable and returns the throwable, so that it
	 * can be thrown directly.
	 */
	public static <T extends Throwable> T withSuppressed(T throwable, Throwable suppressed) {
		throwable.addSuppressed(suppressed);
		return throwable;
	}
}
