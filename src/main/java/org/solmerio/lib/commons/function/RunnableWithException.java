package org.solmerio.lib.commons.function;

/**
 * A runnable that may throw a checked exception.
 *
 * @param <E>
 *            the type of the exception that may be thrown
 */
@FunctionalInterface
public interface RunnableWithException<E extends Exception> {

	/** Runs the action. */
	void run() throws E;
}
