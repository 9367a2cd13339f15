package com.melnevo.service.findings.badge;

import com.melnevo.service.badge.BadgeCreatorBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates a badge with the given finding churn. First, placeholders for the
 * number of findings are set. Then, the width of the badge and the text
 * positions are calculated to adjust the size of the badge according to the
 * number of findings.
 */
public class FindingBadgeCreator extends BadgeCreatorBase<FindingDelta> {

	/**
	 * Template used whenever at least one segment is drawn; see getTemplateName.
	 */
	private static final String FINDING_BADGE_TEMPLATE_NAME = "finding-badge-template.svg";

	/**
	 * Template used when every count is zero and zero segments are hidden; it shows only a single
	 * gray "0".
	 */
	private static final String GRAY_BADGE_TEMPLATE_NAME = "gray-single-value-badge-template.svg";

	/**
	 * Gap between an icon and its text, and between a segment and its neighbour.
	 */
	private static final int INNER_MARGIN = 4;

	/**
	 * Padding at the left edge of the first segment and the right edge of the last one.
	 */
	private static final int OUTER_MARGIN = 10;

	/**
	 * Drawn width of each segment icon. Its x-position is the segment start plus 4, or
	 * OUTER_MARGIN for the first segment.
	 */
	private static final int ICON_WIDTH = 15;

	private final int addedFindings;

	private final int inChangedCodeFindings;

	private final int removedFindings;

	/** Whether badge segments with a zero-value should be displayed or hidden. */
	private boolean showZeroFindings = false;

	/** Create the {@link FindingBadgeCreator} for the given finding change counts. */
	public FindingBadgeCreator(int addedFindings, int inChangedCodeFindings, int removedFindings,
							   boolean showZeroFindings) {
		this.addedFindings = addedFindings;
		this.inChangedCodeFindings = inChangedCodeFindings;
		this.removedFindings = removedFindings;
		this.showZeroFindings = showZeroFindings;
	}

	/** Create the {@link FindingBadgeCreator} for the given finding delta. */
	public FindingBadgeCreator(FindingDelta findingDelta, boolean showZeroFindings) {
		this(findingDelta.getNumberOfAddedFindings(), findingDelta.getNumberOfFindingsInChangedCode(),
				findingDelta.getNumberOfRemovedFindings(), showZeroFindings);
	}

	/**
	 * Template choice and placeholder values both depend on areNoFindingsToDisplay, so they always
	 * agree.
	 */
	public String createBadge() throws IOException {
		return createBadge(getTemplateName(), getPlaceholderValues());
	}

	/** Returns the replacements map for the placeholders */
	private Map<String, String> getPlaceholderValues() {
		// The gray template has no segment placeholders, so it gets its own map.
		if (areNoFindingsToDisplay()) {
			return setupGrayBadge("0");
		}
		return setupFindingBadge();
	}

	/** Creates a finding badge and returns the replacements map for the placeholders */
	private Map<String, String> setupFindingBadge() {
		Map<String, String> replacements = new HashMap<>();

		// A zero count is left out of the map unless showZeroFindings is set.
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.ADDED_FINDINGS, addedFindings);
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.UNMODIFIED_FINDINGS, inChangedCodeFindings);
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.REMOVED_FINDINGS, removedFindings);

		// Pairs of enum-name prefix of the segment placeholders and the segment value
		PairList<String, Integer> badgePartitionValues = PairList.zip(Arrays.asList(
						"SVG_ADDED_",
						"SVG_UNMODIFIED_",
						"SVG_REMOVED_"),
				Arrays.asList(addedFindings, inChangedCodeFindings, removedFindings));

		// A hidden segment gets icon width and positions of 0 but no RECT_PATH_D. It is then
		// dropped from the list, so the remaining segments close up and the first and last get the
		// outer margins.
		if (!showZeroFindings) {
			badgePartitionValues.stream()
					.filter(pair -> pair.getSecond() == 0)
					.map(ImmutablePair::getFirst)
					.forEach(segmentPrefix -> {
				ESvgTemplatePlaceholder.valueOf(segmentPrefix + "ICON_WIDTH").insertInto(replacements, "0");
				ESvgTemplatePlaceholder.valueOf(segmentPrefix + "ICON_X").insertInto(replacements, "0");
				ESvgTemplatePlaceholder.valueOf(segmentPrefix + "TEXT_X").insertInto(replacements, "0");
			});
			badgePartitionValues = badgePartitionValues.stream()
						.filter(pair -> pair.getSecond() != 0)
						.collect(PairList.toPairList());
		}

		// Running x offset. Each segment starts where the previous one ended, and the final value
		// is the total badge width.
		int imageWidth = 0;

		for (int i = 0; i < badgePartitionValues.size(); i++) {
			boolean isFirstSegment = (i == 0);
			boolean isLastSegment = (i == badgePartitionValues.size() - 1);

			// Text is measured on the same formatting as the printed count, so the width matches
			// what is shown.
			String formattedValue = org.solmerio.lib.commons.string.StringUtils.format(badgePartitionValues.getSecond(i));
			int textWidth = computeTextWidth(formattedValue);

			String placeholderPrefix = badgePartitionValues.getFirst(i);

			imageWidth += formatBadgeSegment(imageWidth, isFirstSegment, isLastSegment, textWidth, placeholderPrefix,
					replacements);
		}
		ESvgTemplatePlaceholder.SVG_RECT_WIDTH.insertInto(replacements, String.valueOf(imageWidth));

		return replacements;
	}

	/**
	 * Writes the count text only for segments that are shown. Negative counts are also skipped
	 * unless showZeroFindings is set.
	 */
	private void putPlaceholderFindingsValue(Map<String, String> replacements, ESvgTemplatePlaceholder placeholder, int numberOfFindings) {
		if (numberOfFindings > 0 || showZeroFindings) {
			placeholder.insertInto(replacements, StringUtils.format(numberOfFindings));
		}
	}

	/** Fills all placeholders belonging to one segment and returns the rectangle width of this segment. */
	private static int formatBadgeSegment(int xPosition, boolean isFirstSegment, boolean isLastSegment, int textWidth,
										  String placeholderPrefix, Map<String, String> replacements) {
		// Returns this segment's full width so the caller can advance the x offset. Example with
		// textWidth 20: a single segment (first and last) is 15+4+20+10+10 = 59 wide, with icon x
		// 10 and text x 29. A middle segment starting at x 59 has icon x 63 and width 15+4+20+4+4
		// = 47.
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_WIDTH").insertInto(replacements,
				String.valueOf(ICON_WIDTH));

		// The 4 after the segment start matches the INNER_MARGIN added to the width of every
		// non-first segment.
		int iconXPosition = xPosition + 4;
		if (isFirstSegment) {
			iconXPosition = OUTER_MARGIN;
		}
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_X").insertInto(replacements,
				String.valueOf(iconXPosition));

		// The left pad is OUTER_MARGIN for the first segment, otherwise INNER_MARGIN. The right
		// pad is chosen the same way by isLastSegment.
		int rectangleWidth = ICON_WIDTH + INNER_MARGIN + textWidth;
		if (isFirstSegment) {
			rectangleWidth += OUTER_MARGIN;
		} else {
			rectangleWidth += INNER_MARGIN;
		}
		if (isLastSegment) {
			rectangleWidth += OUTER_MARGIN;
		} else {
			rectangleWidth += INNER_MARGIN;
		}
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "RECT_PATH_D").insertInto(replacements,
				svgRectanglePath(xPosition, rectangleWidth));

		// Text starts after the icon plus one inner margin, whatever the segment's position.
		int textXPosition = (iconXPosition + ICON_WIDTH + INNER_MARGIN);
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "TEXT_X").insertInto(replacements,
				String.valueOf(textXPosition));

		return rectangleWidth;
	}

	/** Sets up a badge without icons and returns the replacement map for the placeholders */
	private static Map<String, String> setupGrayBadge(String text) {
		// Example: the text "0" gets a width of its text width + 20, with the text starting at x
		// 10.
		Map<String, String> replacements = new HashMap<>();

		ESvgTemplatePlaceholder.SVG_GRAY_BADGE_TEXT.insertInto(replacements, text);

		int rectangleWidth = computeTextWidth(text) + (2 * (OUTER_MARGIN));
		ESvgTemplatePlaceholder.SVG_GRAY_BADGE_PATH_D.insertInto(replacements, svgRectanglePath(0, rectangleWidth));
		ESvgTemplatePlaceholder.SVG_GRAY_BADGE_TEXT_X.insertInto(replacements, String.valueOf(OUTER_MARGIN));

		ESvgTemplatePlaceholder.SVG_RECT_WIDTH.insertInto(replacements, String.valueOf(rectangleWidth));

		return replacements;
	}

	/** Returns the name of the template which should be used */
	private String getTemplateName() {
		if (areNoFindingsToDisplay()) {
			return GRAY_BADGE_TEMPLATE_NAME;
		}
		return FINDING_BADGE_TEMPLATE_NAME;
	}

	/** Whether no findings should be displayed in badge. */
	private boolean areNoFindingsToDisplay() {
		// With showZeroFindings set, even an all-zero delta gets the full three-segment badge.
		return !showZeroFindings && addedFindings == 0 && inChangedCodeFindings == 0 && removedFindings == 0;
	}

	/**
	 * All placeholders which should be replaced in the SVG template.
	 */
	enum ESvgTemplatePlaceholder {
		ADDED_FINDINGS("added_findings"),
		UNMODIFIED_FINDINGS("unmodified_findings"),
		REMOVED_FINDINGS("removed_findings"),

		SVG_RECT_WIDTH("rect_width"),
		SVG_ADDED_RECT_PATH_D("added_rect_path_d"),
		SVG_UNMODIFIED_RECT_PATH_D("unmodified_rect_path_d"),
		SVG_REMOVED_RECT_PATH_D("removed_rect_path_d"),
		SVG_ADDED_ICON_X("added_icon_x"),
		SVG_ADDED_ICON_WIDTH("added_icon_width"),
		SVG_ADDED_TEXT_X("added_text_x"),
		SVG_UNMODIFIED_ICON_X("unmodified_icon_x"),
		SVG_UNMODIFIED_ICON_WIDTH("unmodified_icon_width"),
		SVG_UNMODIFIED_TEXT_X("unmodified_text_x"),
		SVG_REMOVED_ICON_X("removed_icon_x"),
		SVG_REMOVED_ICON_WIDTH("removed_icon_width"),
		SVG_REMOVED_TEXT_X("removed_text_x"),

		SVG_GRAY_BADGE_TEXT_X("gray_badge_text_x"),
		SVG_GRAY_BADGE_TEXT("gray_badge_text"),
		SVG_GRAY_BADGE_PATH_D("gray_badge_path_d");

		/** Name to replace in SVG, note that this is a map key. */
		private final String svgPlaceholderName;

		ESvgTemplatePlaceholder(String svgPlaceholderName) {
			this.svgPlaceholderName = svgPlaceholderName;
		}

		/** Inserts the given value for this placeholder into the replacements. */
		public void insertInto(Map<String, String> replacements, String value) {
			// Inserting the same placeholder again overwrites the earlier value.
			replacements.put(svgPlaceholderName, value);
		}
	}
}
