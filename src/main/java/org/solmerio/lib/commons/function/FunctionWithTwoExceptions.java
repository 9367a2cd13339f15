package org.solmerio.lib.commons.function;

/**
 * A function that may throw two different checked exceptions.
 *
 * @param <T>
 *            the type of the input
 * @param <R>
 *            the type of the result
 * @param <E1>
 *            the type of the first exception that may be thrown
 * @param <E2>
 *            the type of the second exception that may be thrown
 */
@FunctionalInterface
public interface FunctionWithTwoExceptions<T, R, E1 extends Exception, E2 extends Exception> {

	/** Applies this function to the given argument. */
	R apply(T t) throws E1, E2;
}
