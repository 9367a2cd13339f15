package org.solmerio.lib.commons.predicate;

/**
 * A predicate deciding whether an element is contained in a (virtual) set, which may throw a checked exception.
 *
 * @param <T>
 *            the type of the elements
 * @param <E>
 *            the type of the exception that may be thrown
 */
@FunctionalInterface
public interface IPredicateWithException<T, E extends Exception> {

	/** Returns whether the given element is contained. */
	boolean test(T element) throws E;
}
