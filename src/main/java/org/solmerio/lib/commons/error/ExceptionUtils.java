package org.solmerio.lib.commons.error;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import java.util.Arrays;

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

	/** Number of stack frames kept by {@link #trimStackOverFlowTrace(StackOverflowError)}. */
	private static final int MAX_STACK_OVERFLOW_FRAMES = 100;

	/**
	 * Shortens the stack trace of the given error to its innermost frames, so that logging it does not produce
	 * thousands of repeated lines.
	 */
	public static void trimStackOverFlowTrace(StackOverflowError error) {
		StackTraceElement[] trace = error.getStackTrace();
		if (trace.length > MAX_STACK_OVERFLOW_FRAMES) {
			error.setStackTrace(Arrays.copyOf(trace, MAX_STACK_OVERFLOW_FRAMES));
		}
	}
}
