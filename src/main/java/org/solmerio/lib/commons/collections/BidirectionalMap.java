package org.solmerio.lib.commons.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A one-to-one map between first and second values, which can be looked up in both directions.
 * Putting a pair removes any earlier pairs with the same first or the same second value.
 *
 * @param <S>
 *            the type of the first values
 * @param <T>
 *            the type of the second values
 */
public class BidirectionalMap<S, T> {

	/** Map from first to second values. */
	private final Map<S, T> firstToSecond = new HashMap<>();

	/** Map from second to first values. */
	private final Map<T, S> secondToFirst = new HashMap<>();

	/** Adds the pair, removing earlier pairs with the same first or second value. */
	public void put(S first, T second) {
		T oldSecond = firstToSecond.remove(first);
		if (oldSecond != null) {
			secondToFirst.remove(oldSecond);
		}
		S oldFirst = secondToFirst.remove(second);
		if (oldFirst != null) {
			firstToSecond.remove(oldFirst);
		}
		firstToSecond.put(first, second);
		secondToFirst.put(second, first);
	}

	/** Returns whether a pair with the given first value exists. */
	public boolean containsFirst(S first) {
		return firstToSecond.containsKey(first);
	}

	/** Returns whether a pair with the given second value exists. */
	public boolean containsSecond(T second) {
		return secondToFirst.containsKey(second);
	}

	/** Returns the second value paired with the given first value, or null. */
	public T getSecond(S first) {
		return firstToSecond.get(first);
	}

	/** Returns the first value paired with the given second value, or null. */
	public S getFirst(T second) {
		return secondToFirst.get(second);
	}

	/** Returns the first values (an unmodifiable view). */
	public Set<S> getFirstSet() {
		return Collections.unmodifiableSet(firstToSecond.keySet());
	}
}
