package org.solmerio.lib.commons.string;

import com.google.common.base.Preconditions;

/** A range of lines given by its first and last line, both inclusive. Immutable. */
public final class LineRange {

	/** The first line. */
	private final int start;

	/** The last line. */
	private final int end;

	/** Constructor. The end must not lie before the start. */
	public LineRange(int start, int end) {
		Preconditions.checkArgument(start <= end, "Line range end %s lies before its start %s", end, start);
		this.start = start;
		this.end = end;
	}

	/** Returns the first line. */
	public int getStart() {
		return start;
	}

	/** Returns the last line. */
	public int getEnd() {
		return end;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LineRange that && start == that.start && end == that.end;
	}

	@Override
	public int hashCode() {
		return 31 * start + end;
	}

	/** Returns "start-end", or only the line for a range of a single line, as read by {@link LineRangeStringParser}. */
	@Override
	public String toString() {
		if (start == end) {
			return Integer.toString(start);
		}
		return start + "-" + end;
	}
}
