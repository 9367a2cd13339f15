package org.solmerio.lib.commons.region;

/** A region of character offsets, given by its first and last offset, both inclusive. Immutable. */
public class OffsetBasedRegion extends SimpleRegion {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public OffsetBasedRegion(int startOffset, int endOffset) {
		super(startOffset, endOffset);
	}

	/** Returns the number of characters in the region (both offsets inclusive). */
	public int getLength() {
		return getEnd() - getStart() + 1;
	}

	/** Compares by start offset, then by end offset. */
	public int compareTo(OffsetBasedRegion other) {
		int result = Integer.compare(getStart(), other.getStart());
		if (result != 0) {
			return result;
		}
		return Integer.compare(getEnd(), other.getEnd());
	}
}
