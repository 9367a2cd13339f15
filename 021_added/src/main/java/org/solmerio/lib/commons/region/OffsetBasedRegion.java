package org.solmerio.lib.commons.region;

/** A region of character offsets, given by its first and last offset, both inclusive. Immutable. */
public class OffsetBasedRegion extends SimpleRegion {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public OffsetBasedRegion(int startOffset, int endOffset) {
		super(startOffset, endOffset);
	}
}
