package org.solmerio.lib.commons.function;

/**
 * A function with two arguments that may throw a checked exception.
 *
 * @param <T>
 *            the type of the first argument
 * @param <U>
 *            the type of the second argument
 * @param <R>
 *            the type of the result
 * @param <E>
 *            the type of the exception that may be thrown
 */
@FunctionalInterface
public interface BiFunctionWithException<T, U, R, E extends Exception> {

	/** Applies this function to the given arguments. */
	R apply(T t, U u) throws E;
}
