package org.solmerio.lib.commons.region;

/**
 * A region of positions (e.g. offsets or unit indices) with inclusive start and end. A region whose end lies
 * before its start is empty. Regions are ordered by start, then by end.
 */
public class Region extends SimpleRegion implements Comparable<Region> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public Region(int start, int end) {
		super(start, end);
	}

	/** Returns whether the region contains no position. */
	public boolean isEmpty() {
		return getEnd() < getStart();
	}

	/** Returns the number of positions in the region. */
	public int getLength() {
		return Math.max(0, getEnd() - getStart() + 1);
	}

	/** Returns whether the position lies in the region. */
	public boolean containsPosition(int position) {
		return getStart() <= position && position <= getEnd();
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(Region other) {
		int result = Integer.compare(getStart(), other.getStart());
		if (result != 0) {
			return result;
		}
		return Integer.compare(getEnd(), other.getEnd());
	}
}
