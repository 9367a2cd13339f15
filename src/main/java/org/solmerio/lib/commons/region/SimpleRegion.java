package org.solmerio.lib.commons.region;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A region given by its start and end position, both inclusive. Immutable. */
public class SimpleRegion implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The start (inclusive). */
	@JsonProperty("start")
	private final int start;

	/** The end (inclusive). */
	@JsonProperty("end")
	private final int end;

	/** Constructor. An end before the start gives an empty region. */
	public SimpleRegion(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the start (inclusive). */
	public int getStart() {
		return start;
	}

	/** Returns the end (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns whether the position lies in the region. */
	public boolean containsPosition(int position) {
		return start <= position && position <= end;
	}

	/** Returns whether this region and the given one share at least one position. */
	public boolean overlaps(SimpleRegion other) {
		return start <= other.end && other.start <= end && start <= end && other.start <= other.end;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && start == ((SimpleRegion) other).start
				&& end == ((SimpleRegion) other).end;
	}

	@Override
	public int hashCode() {
		return 31 * start + end;
	}

	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
