package org.solmerio.lib.commons.string;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Relates character offsets of a text to its lines. Line breaks are "\r\n", "\r" and "\n"; a text with n line breaks
 * has n+1 lines.
 */
public final class LineOffsetConverter implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The offset at which each line starts, in line order. */
	private final int[] lineStartOffsets;

	/** The length of the text. */
	private final int textLength;

	/** Constructor. */
	public LineOffsetConverter(String text) {
		int[] offsets = new int[16];
		int lineCount = 1;
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			if (character == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
				continue;
			}
			if (character == '\r' || character == '\n') {
				if (lineCount == offsets.length) {
					offsets = Arrays.copyOf(offsets, 2 * offsets.length);
				}
				offsets[lineCount++] = i + 1;
			}
		}
		lineStartOffsets = Arrays.copyOf(offsets, lineCount);
		textLength = text.length();
	}

	/** Returns the number of lines of the text. */
	public int getLineCount() {
		return lineStartOffsets.length;
	}

	/**
	 * Returns the (1-based) number of the line that contains the character at the given offset. Offsets beyond the
	 * end of the text belong to the last line.
	 */
	public int getLine(int offset) {
		int index = Arrays.binarySearch(lineStartOffsets, offset);
		if (index >= 0) {
			// a line starts exactly at the offset; with empty text all lines start at 0, take the first
			while (index > 0 && lineStartOffsets[index - 1] == offset) {
				index--;
			}
			return index + 1;
		}
		// -(insertion point) - 1: the insertion point is the first line starting after the offset
		return -index - 1;
	}

	/**
	 * Returns the offset at which the line with the given (1-based) number starts. The line after the last one
	 * starts at the end of the text, so the offset before it is the last character of the last line.
	 */
	public int getOffset(int line) {
		if (line == lineStartOffsets.length + 1) {
			return textLength;
		}
		return lineStartOffsets[line - 1];
	}

	/** Returns whether the (1-based) line exists in the text. */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= getLineCount();
	}
}
