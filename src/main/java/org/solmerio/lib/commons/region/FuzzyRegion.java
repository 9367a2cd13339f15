package org.solmerio.lib.commons.region;

import java.io.Serializable;
import java.util.Objects;

/**
 * A region whose start and end are not known exactly: the start lies in one region of positions and the end in
 * another (all bounds inclusive).
 */
public class FuzzyRegion implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The positions the start may have. */
	private final Region startIndexRegion;

	/** The positions the end may have. */
	private final Region endIndexRegion;

	/** Constructor with the inclusive bounds of the start and of the end positions. */
	public FuzzyRegion(int minStart, int maxStart, int minEnd, int maxEnd) {
		this.startIndexRegion = new Region(minStart, maxStart);
		this.endIndexRegion = new Region(minEnd, maxEnd);
	}

	/** Returns the region of positions the start may have. */
	public Region getStartIndexRegion() {
		return startIndexRegion;
	}

	/** Returns the region of positions the end may have. */
	public Region getEndIndexRegion() {
		return endIndexRegion;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FuzzyRegion)) {
			return false;
		}
		FuzzyRegion otherRegion = (FuzzyRegion) other;
		return startIndexRegion.compareTo(otherRegion.startIndexRegion) == 0
				&& endIndexRegion.compareTo(otherRegion.endIndexRegion) == 0;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(startIndexRegion.getStart(), startIndexRegion.getEnd(), endIndexRegion.getStart(),
				endIndexRegion.getEnd());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + startIndexRegion.getStart() + "-" + startIndexRegion.getEnd() + "] to ["
				+ endIndexRegion.getStart() + "-" + endIndexRegion.getEnd() + "]";
	}
}
