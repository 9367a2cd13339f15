package org.solmerio.lib.commons.region;

/** A region of lines, given by its first and last line, both inclusive. Immutable. */
public class LineBasedRegion extends SimpleRegion {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LineBasedRegion(int startLine, int endLine) {
		super(startLine, endLine);
	}
}
