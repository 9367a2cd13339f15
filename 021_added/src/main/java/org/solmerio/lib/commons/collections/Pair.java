package org.solmerio.lib.commons.collections;

import java.util.Objects;

/**
 * A simple mutable pair of two values. Equality and hash code are based on both values.
 *
 * @param <S>
 *            the type of the first value
 * @param <T>
 *            the type of the second value
 */
public class Pair<S, T> {

	/** The first value. */
	private S first;

	/** The second value. */
	private T second;

	/** Constructor. */
	public Pair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Creates a pair of the given values. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Sets the first value. */
	public void setFirst(S first) {
		this.first = first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	/** Sets the second value. */
	public void setSecond(T second) {
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Pair<?, ?> other)) {
			return false;
		}
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(first) + Objects.hashCode(second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
