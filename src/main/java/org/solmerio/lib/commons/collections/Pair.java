package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A simple mutable pair of two values. Equality and hash code are based on both values (see
 * {@link ImmutablePair}).
 *
 * @param <S>
 *            the type of the first value
 * @param <T>
 *            the type of the second value
 */
public class Pair<S, T> extends ImmutablePair<S, T> {

	/** Constructor. */
	@JsonCreator
	public Pair(@JsonProperty("first") S first, @JsonProperty("second") T second) {
		super(first, second);
	}

	/** Creates a pair of the given values. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Sets the first value. */
	public void setFirst(S first) {
		this.first = first;
	}

	/** Sets the second value. */
	public void setSecond(T second) {
		this.second = second;
	}
}
