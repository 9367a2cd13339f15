package org.solmerio.lib.commons.function;

/**
 * A function that may throw a checked exception.
 *
 * @param <T>
 *            the type of the input
 * @param <R>
 *            the type of the result
 * @param <E>
 *            the type of the exception that may be thrown
 */
@FunctionalInterface
public interface FunctionWithException<T, R, E extends Exception> {

	/** Applies this function to the given argument. */
	R apply(T t) throws E;

	/** Returns a function that always returns its input argument. */
	static <T, E extends Exception> FunctionWithException<T, T, E> identity() {
		return t -> t;
	}
}
