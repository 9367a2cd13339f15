package org.solmerio.lib.commons.function;

/**
 * A consumer of two arguments that may throw a checked exception.
 *
 * @param <T>
 *            the type of the first argument
 * @param <U>
 *            the type of the second argument
 * @param <E>
 *            the type of the exception that may be thrown
 */
@FunctionalInterface
public interface BiConsumerWithException<T, U, E extends Exception> {

	/** Performs this operation on the given arguments. */
	void accept(T t, U u) throws E;
}
