package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents the context of tracked finding i.e. the surrounding code of the finding which is of a
 * {@link TextRegionLocation} type.
 */
class TextRegionLocationContext {

	private static final int CONTEXT_LENGTH = 2;

	private final List<TrackedUnit> preContext = new ArrayList<>();

	private final List<TrackedUnit> content = new ArrayList<>();

	private final List<TrackedUnit> postContext = new ArrayList<>();

	private final int contentStartUnitIndex;

	public TextRegionLocationContext(TextRegionLocation location, TrackedElement element) {
		this.contentStartUnitIndex = fillContext(location, element);
	}

	/**
	 * Separates the content of the given {@link TrackedElement} based on the given {@link TextRegionLocation} into
	 * pre-context, content and post-context.
	 * <p>
	 * Return the Index of the first content unit in the context.
	 */
	private int fillContext(TextRegionLocation location, TrackedElement element) {
		CCSMAssert.isFalse(element.getUnits().isEmpty(), "Can not create finding context for " +
				"empty element.");

		int startOffset = location.getRawStartOffset();
		int endOffset = location.getRawEndOffset();

		int startIndex = determineStartIndex(startOffset, endOffset, element);
		int endIndex = startIndex + 1;
		// Content extends over every following unit that starts before the region end; the unit at
		// startIndex is always included, so content is never empty.
		while (endIndex < element.getUnits().size() && element.getUnits().get(endIndex).getStartOffset() < endOffset) {
			endIndex++;
		}

		// Up to CONTEXT_LENGTH units on each side, cut short at the element bounds; e.g.
		// startIndex 1 gives one pre-context unit.
		for (int i = Math.max(0, startIndex - CONTEXT_LENGTH); i < startIndex; i++) {
			preContext.add(element.getUnits().get(i));
		}

		for (int i = startIndex; i < endIndex; i++) {
			content.add(element.getUnits().get(i));
		}

		for (int i = endIndex; i < (endIndex + CONTEXT_LENGTH)
				&& i < element.getUnits().size(); i++) {
			postContext.add(element.getUnits().get(i));
		}
		return startIndex;
	}

	/**
	 * Determines the start index for the context based on the given tracking location. It determines the index based
	 * on the units that the tracking location interferes with. It returns the first unit that overlaps the given
	 * tracking location otherwise if none of the units overlap, it return the unit that is in proximity, near to the
	 * given tracking location.
	 */
	private static int determineStartIndex(int startOffset, int endOffset, TrackedElement element) {
		// The search compares only start offsets, so units must be sorted by start offset.
		int startIndex = Collections.binarySearch(element.getUnits(),
				new TrackedUnit("", startOffset, endOffset), new Comparator<TrackedUnit>() {
					@Override
					public int compare(TrackedUnit unit1, TrackedUnit unit2) {
						return unit1.getStartOffset() - unit2.getStartOffset();
					}
				});
		if (startIndex < 0) {
			// A negative result encodes the insertion point as -(point) - 1, e.g. -3 becomes 2.
			startIndex = -startIndex - 1;
		}
		// Steps back when the previous unit still covers the region start, so a region starting
		// inside a unit picks that unit.
		if (startIndex > 0 && element.getUnits().get(startIndex - 1).getEndOffset() > startOffset) {
			startIndex--;
		}
		// When the chosen unit starts only after the region ends, no unit overlaps, and the
		// preceding unit is taken as the nearest.
		if (startIndex > 0 && startIndex < element.getUnits().size() &&
				element.getUnits().get(startIndex).getStartOffset() > endOffset) {
			startIndex--;
		}
		// A region beyond the last unit is clamped to the last unit; callers must ensure the
		// element has units.
		if (startIndex >= element.getUnits().size()) {
			startIndex = element.getUnits().size() - 1;
		}
		return startIndex;
	}

	/**
	 * Returns the index of the first content unit in the context.
	 */
	public int getContentStartUnitIndex() {
		return contentStartUnitIndex;
	}

	public int getContentLength() {
		return content.size();
	}

	/** The part before the content of the finding. */
	List<TrackedUnit> getPreContext() {
		return preContext;
	}

	/** The finding content unit. */
	List<TrackedUnit> getContent() {
		return content;
	}

	/** The part after the content of the finding. */
	List<TrackedUnit> getPostContext() {
		return postContext;
	}

	/** Returns a complete representation of the context. */
	public String getExactRepresentation(boolean includeOffsets) {
		StringBuilder builder = new StringBuilder();
		TrackedUnitUtils.appendUnits(preContext, builder, includeOffsets);
		builder.append(StringUtils.LINE_SEPARATOR + "---");
		TrackedUnitUtils.appendUnits(content, builder, includeOffsets);
		builder.append(StringUtils.LINE_SEPARATOR + "---");
		TrackedUnitUtils.appendUnits(postContext, builder, includeOffsets);

		return builder.toString();
	}

	// {@inheritDoc}
	@Override
	public String toString() {
		return getExactRepresentation(true);
	}
}
