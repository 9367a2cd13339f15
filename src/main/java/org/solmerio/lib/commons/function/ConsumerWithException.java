package org.solmerio.lib.commons.function;

/**
 * A consumer that may throw a checked exception.
 *
 * @param <T>
 *            the type of the input
 * @param <E>
 *            the type of the exception that may be thrown
 */
@FunctionalInterface
public interface ConsumerWithException<T, E extends Exception> {

	/** Performs this operation on the given argument. */
	void accept(T t) throws E;
}
