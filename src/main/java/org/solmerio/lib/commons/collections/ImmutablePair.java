package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A pair of two values that cannot be changed through this class ({@link Pair} adds setters). Equality and hash code
 * are based on both values, so it can serve as a map key.
 *
 * @param <S>
 *            the type of the first value
 * @param <T>
 *            the type of the second value
 */
public class ImmutablePair<S, T> implements Serializable {

	/** Version for serialization (pairs are stored in indexes, e.g. the paths of the enriched taint graphs). */
	private static final long serialVersionUID = 1L;

	/** The first value. */
	@JsonProperty("first")
	protected S first;

	/** The second value. */
	@JsonProperty("second")
	protected T second;

	/** Constructor. */
	@JsonCreator
	public ImmutablePair(@JsonProperty("first") S first, @JsonProperty("second") T second) {
		this.first = first;
		this.second = second;
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ImmutablePair<?, ?> other)) {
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
