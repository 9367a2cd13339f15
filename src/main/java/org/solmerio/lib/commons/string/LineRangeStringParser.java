package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Converts between {@link CompactLines} and their compact string form: comma separated line ranges, each either a
 * single line or "start-end" (both inclusive), e.g. "1-3,5,7-9". Whitespace around the ranges is ignored.
 */
public class LineRangeStringParser {

	/** Separates the ranges. */
	private static final String RANGE_SEPARATOR = ",";

	/** Separates start and end of a range. */
	private static final String START_END_SEPARATOR = "-";

	/**
	 * Parses the given string of line ranges. An empty or blank string gives no lines.
	 *
	 * @throws IllegalArgumentException
	 *             if the string is {@code null} or is no valid list of line ranges
	 */
	public CompactLines parse(String lineRanges) {
		if (lineRanges == null) {
			throw new IllegalArgumentException("No line ranges given");
		}
		CompactLines result = new CompactLines();
		if (lineRanges.isBlank()) {
			return result;
		}
		for (String range : lineRanges.split(RANGE_SEPARATOR, -1)) {
			LineRange lineRange = parseRange(range.trim());
			result.addRange(lineRange.getStart(), lineRange.getEnd());
		}
		return result;
	}

	/** Parses a single range "start-end" or "line". */
	private static LineRange parseRange(String range) {
		try {
			int separatorIndex = range.indexOf(START_END_SEPARATOR);
			if (separatorIndex < 0) {
				int line = Integer.parseInt(range);
				return new LineRange(line, line);
			}
			return new LineRange(Integer.parseInt(range.substring(0, separatorIndex).trim()),
					Integer.parseInt(range.substring(separatorIndex + 1).trim()));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid line range \"" + range + "\"", e);
		}
	}

	/**
	 * Merges the given lines into the fewest ranges of consecutive lines, in ascending order, e.g. lines 1, 2, 3 and 5
	 * give the ranges 1-3 and 5.
	 */
	public static List<LineRange> compactifyToRanges(CompactLines lines) {
		List<LineRange> result = new ArrayList<>();
		int start = 0;
		int end = 0;
		boolean inRange = false;
		for (int line : lines) {
			if (inRange && line == end + 1) {
				end = line;
				continue;
			}
			if (inRange) {
				result.add(new LineRange(start, end));
			}
			start = line;
			end = line;
			inRange = true;
		}
		if (inRange) {
			result.add(new LineRange(start, end));
		}
		return result;
	}
}
