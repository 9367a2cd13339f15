package org.solmerio.lib.commons.predicate;

import java.util.function.Predicate;

/**
 * A predicate deciding whether an element is contained in a (virtual) set. It is a {@link Predicate}, so it can be
 * used wherever one is expected.
 *
 * @param <T>
 *            the type of the elements
 */
@FunctionalInterface
public interface IPredicate<T> extends Predicate<T> {

	/** Returns whether the given element is contained. */
	boolean isContained(T element);

	/** Same as {@link #isContained(Object)}. */
	@Override
	default boolean test(T element) {
		return isContained(element);
	}
}
