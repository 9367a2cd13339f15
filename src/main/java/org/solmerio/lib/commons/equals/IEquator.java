package org.solmerio.lib.commons.equals;

/**
 * Decides whether two objects are to be treated as equal, in place of their {@link Object#equals(Object)}.
 *
 * @param <T>
 *            the type of the compared objects
 */
@FunctionalInterface
public interface IEquator<T> {

	/** Returns whether the two objects are equal. */
	boolean equals(T object1, T object2);
}
