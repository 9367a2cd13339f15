package org.solmerio.lib.commons.collections;

/**
 * Gives access to the elements of a sequence relative to a current position, e.g. for a parser that needs to look at
 * the following tokens.
 *
 * @param <T>
 *            the type of the elements
 * @param <X>
 *            the exception thrown if an element cannot be read
 */
@FunctionalInterface
public interface ILookahead<T, X extends Exception> {

	/**
	 * Returns the element at the given distance from the current position (0 is the current element), or null if the
	 * sequence ends before it.
	 */
	T lookahead(int distance) throws X;
}
