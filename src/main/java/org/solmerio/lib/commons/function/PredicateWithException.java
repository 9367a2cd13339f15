package org.solmerio.lib.commons.function;

/**
 * A predicate that may throw a checked exception.
 *
 * @param <T>
 *            the type of the input
 * @param <E>
 *            the type of the exception that may be thrown
 */
@FunctionalInterface
public interface PredicateWithException<T, E extends Exception> {

	/** Evaluates this predicate on the given argument. */
	boolean test(T t) throws E;
}
