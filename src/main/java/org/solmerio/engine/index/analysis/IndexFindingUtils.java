package org.solmerio.engine.index.analysis;

import java.util.ArrayList;
import java.util.Collection;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Utilities related to finding persistence.
 */
public class IndexFindingUtils {

	/**
	 * Fills in missing raw offsets in the given finding.
	 */
	public static void fillInMissingOffsets(IndexFinding finding, String content,
			LineOffsetConverter converter, ILogger logger) {
		// Locations of other types carry no line region and are left unchanged.
		if (finding.getLocation() instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) finding.getLocation();
			finding.setLocation(fillInMissingOffsets(textRegionLocation, converter,
					content, logger));
		}
	}

	/**
	 * Fills missing offset information in the given location if possible
	 */
	public static TextRegionLocation fillInMissingOffsets(TextRegionLocation location,
			LineOffsetConverter converter, String content, ILogger logger) {
		int startOffset = converter.getOffset(location.getRawStartLine());
		// When the end line is the last line, the region extends to the end of the content.
		int endOffset = content.length() - 1;
		// Otherwise the end offset is the character before the next line's start, e.g. next line
		// at offset 40 gives end 39, so the line terminator is included.
		if (location.getRawEndLine() < converter.getLineCount()) {
			endOffset = converter.getOffset(location.getRawEndLine() + 1) - 1;
		}

		// An empty start line can yield an end before the start; clamping keeps the region
		// non-negative instead of failing.
		if (endOffset < startOffset) {
			logger.warn("Incorrect offsets (start:" + startOffset + ", end:" + endOffset
					+ "): " + location.toLocationString()
					+ ". Setting end offset to start offset. ");
			endOffset = startOffset;
		}

		// A new location is built rather than mutating the given one; raw lines are kept as they
		// were.
		return new TextRegionLocation(location.getLocation(), location.getUniformPath(),
				startOffset, endOffset, location.getRawStartLine(),
				location.getRawEndLine());
	}

	/**
	 * Adjust the locations of the given {@link DetachedFinding}s using the given
	 * {@link LocationAdjuster}. If the location of a finding could not be adjusted, the
	 * finding is not part of the returned list, i.e. dropped.
	 */
	public static <T extends DetachedFinding> ArrayList<T> adjustFindingLocations(
			LocationAdjuster adjuster, Collection<T> findings, ILogger logger) {
		// Findings are mutated in place and reused; only the returned list is new, so the input
		// collection still holds dropped findings.
		ArrayList<T> newFindings = new ArrayList<>();
		for (T finding : findings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());
			// A null adjusted location means the region no longer maps, so the finding is dropped
			// and only logged.
			if (newLocation != null) {
				finding.setLocation(newLocation);
				newFindings.add(finding);
			} else {
				logger.warn("Could not adjust the finding's location: " + finding);
			}
		}

		return newFindings;
	}
}
