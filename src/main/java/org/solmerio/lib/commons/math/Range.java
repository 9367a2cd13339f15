package org.solmerio.lib.commons.math;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An interval of real numbers. Each bound may be included or excluded, e.g. (10, 20] excludes 10 and includes 20.
 */
public class Range implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The lower bound. */
	@JsonProperty("lower")
	private final double lower;

	/** Whether the lower bound is included. */
	@JsonProperty("lowerIncluded")
	private final boolean lowerIncluded;

	/** The upper bound. */
	@JsonProperty("upper")
	private final double upper;

	/** Whether the upper bound is included. */
	@JsonProperty("upperIncluded")
	private final boolean upperIncluded;

	/** Constructor. */
	@JsonCreator
	public Range(@JsonProperty("lower") double lower, @JsonProperty("lowerIncluded") boolean lowerIncluded,
			@JsonProperty("upper") double upper, @JsonProperty("upperIncluded") boolean upperIncluded) {
		this.lower = lower;
		this.lowerIncluded = lowerIncluded;
		this.upper = upper;
		this.upperIncluded = upperIncluded;
	}

	/** Constructor for the closed interval [lower, upper]. */
	public Range(double lower, double upper) {
		this(lower, true, upper, true);
	}

	/** Returns the lower bound. */
	public double getLower() {
		return lower;
	}

	/** Returns whether the lower bound is included. */
	public boolean isLowerIncluded() {
		return lowerIncluded;
	}

	/** Returns the upper bound. */
	public double getUpper() {
		return upper;
	}

	/** Returns whether the upper bound is included. */
	public boolean isUpperIncluded() {
		return upperIncluded;
	}

	/** Returns whether this range contains no number. */
	public boolean isEmpty() {
		if (lower == upper) {
			return !(lowerIncluded && upperIncluded);
		}
		return lower > upper;
	}

	/** Returns whether every number of the given range is also contained in this range. */
	public boolean contains(Range other) {
		if (other.isEmpty()) {
			return true;
		}
		boolean lowerCovered = lower < other.lower || (lower == other.lower && (lowerIncluded || !other.lowerIncluded));
		boolean upperCovered = upper > other.upper || (upper == other.upper && (upperIncluded || !other.upperIncluded));
		return lowerCovered && upperCovered;
	}

	/** Returns the smallest range containing this and the given range. */
	public Range union(Range other) {
		if (other.isEmpty()) {
			return this;
		}
		if (isEmpty()) {
			return other;
		}

		double unionLower = Math.min(lower, other.lower);
		boolean unionLowerIncluded = (lower == unionLower && lowerIncluded)
				|| (other.lower == unionLower && other.lowerIncluded);
		double unionUpper = Math.max(upper, other.upper);
		boolean unionUpperIncluded = (upper == unionUpper && upperIncluded)
				|| (other.upper == unionUpper && other.upperIncluded);
		return new Range(unionLower, unionLowerIncluded, unionUpper, unionUpperIncluded);
	}

	/** Returns the range in interval notation, e.g. "(10.0;20.0]". */
	@Override
	public String toString() {
		return (lowerIncluded ? "[" : "(") + lower + ";" + upper + (upperIncluded ? "]" : ")");
	}
}
