package org.solmerio.lib.commons.diff;

/**
 * A piece of an element's text that is compared as a whole when diffing (e.g.
 * a line or a token). Offsets are character offsets into the element text
 * (end exclusive), lines are 1-based (end exclusive).
 */
public class TextChunk {

	/** Offset of the first character. */
	private final int startOffset;

	/** Offset after the last character. */
	private final int endOffset;

	/** Line of the first character. */
	private final int startLine;

	/** Line after the last line of the chunk. */
	private final int endLine;

	/** The text used to compare chunks (may be normalized, e.g. lower case). */
	private final String comparisonText;

	/** Constructor. */
	public TextChunk(int startOffset, int endOffset, int startLine, int endLine, String comparisonText) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.startLine = startLine;
		this.endLine = endLine;
		this.comparisonText = comparisonText;
	}

	/** Returns the offset of the first character. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the offset after the last character. */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns the (1-based) line of the first character. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the line after the last line of the chunk. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the text used to compare chunks. */
	public String getComparisonText() {
		return comparisonText;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return comparisonText;
	}
}
