package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Utility methods for converting character offset regions of a text to line regions. */
public final class LineOffsetUtils {

	private LineOffsetUtils() {
		// utility class
	}

	/**
	 * Converts the given offset region (both offsets inclusive) to the region of the (1-based) lines containing its
	 * first and last character.
	 */
	public static LineBasedRegion convertToLineRegion(OffsetBasedRegion region, LineOffsetConverter converter) {
		return new LineBasedRegion(converter.getLine(region.getStart()), converter.getLine(region.getEnd()));
	}

	/** Converts the given offset regions of the given text to line regions, keeping their order. */
	public static List<LineBasedRegion> convertToLineRegions(List<OffsetBasedRegion> regions, String text) {
		LineOffsetConverter converter = new LineOffsetConverter(text);
		List<LineBasedRegion> result = new ArrayList<>(regions.size());
		for (OffsetBasedRegion region : regions) {
			result.add(convertToLineRegion(region, converter));
		}
		return result;
	}
}
