package com.melnevo.service.findings.badge;

import com.melnevo.service.badge.BadgeCreatorBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates svg badge from template to display bars with different categorized numbers of findings in the same latest
 * revision.
 */
public class FindingBadgeCreator extends BadgeCreatorBase<FindingDelta> {

	private static final String FINDING_BADGE_TEMPLATE_NAME = "finding-badge-template.svg";
	private static final String GRAY_BADGE_TEMPLATE_NAME = "gray-single-value-badge-template.svg";

	/** Inner margin inside of badge between the three segments in pixel */
	private static final int INNER_MARGIN = 4;
	/** External margin of badge in pixel */
	private static final int OUTER_MARGIN = INNER_MARGIN * 2 + 2;
	/** Width of icon in pixel */
	private static final int ICON_WIDTH = 15;

	/** Number of added findings */
	private final int addedFindings;
	/** Number of existing unmodified findings */
	private final int inChangedCodeFindings;
	/** Number of removed findings */
	private final int removedFindings;
	/** If true, categories with an event count of 0 are not skipped and shown nonetheless */
	private boolean showZeroFindings = false;

	/** Creates a badge to display three categorized numbers of findings. */
	public FindingBadgeCreator(int addedFindings, int inChangedCodeFindings, int removedFindings,
							   boolean showZeroFindings) {
		this.addedFindings = addedFindings;
		this.inChangedCodeFindings = inChangedCodeFindings;
		this.removedFindings = removedFindings;
		this.showZeroFindings = showZeroFindings;
	}
	
	/** Creates a badge to display three categorized numbers of findings. */
	public FindingBadgeCreator(FindingDelta findingDelta, boolean showZeroFindings) {
		this(findingDelta.getNumberOfAddedFindings(), findingDelta.getNumberOfFindingsInChangedCode(),
			 findingDelta.getNumberOfRemovedFindings(), showZeroFindings);
	}

	/** {@inheritDoc} */
	@Override
	public String createBadge() throws InternalServiceException {
		return createBadge(getTemplateName(), getPlaceholderValues());
	}

	/** Returns the placeholder values in the badge template. */
	private Map<String, String> getPlaceholderValues() {
		// Must give the same answer as the check in getTemplateName, because the gray placeholders
		// only fit the gray template.
		if (areNoFindingsToDisplay()) {
			return setupGrayBadge("0");
		}
		return setupFindingBadge();
	}

	/** Inserts placeholder values into a three value badge. */
	private Map<String, String> setupFindingBadge() {
		Map<String, String> replacements = new HashMap<>();

		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.ADDED_FINDINGS, addedFindings);
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.UNMODIFIED_FINDINGS, inChangedCodeFindings);
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.REMOVED_FINDINGS, removedFindings);

		// The prefixes are joined with suffixes to form enum constant names through valueOf, so
		// each prefix must match an existing constant exactly, or valueOf throws
		// IllegalArgumentException.
		PairList<String, Integer> badgePartitionValues = PairList.zip(
				Arrays.asList("SVG_ADDED_", "SVG_UNMODIFIED_", "SVG_REMOVED_"),
				Arrays.asList(addedFindings, inChangedCodeFindings, removedFindings));
		// Hidden segments still get their icon width and x positions set to 0, so the template
		// receives a value for every placeholder; they are then dropped from the list so they take
		// no width in the layout.
		if (!showZeroFindings) {
			badgePartitionValues.stream().filter(pair -> pair.getSecond() == 0).map(ImmutablePair::getFirst)
					.forEach(placeholderPrefix -> {
						ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_WIDTH").insertInto(replacements, "0");
						ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_X").insertInto(replacements, "0");
						ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "TEXT_X").insertInto(replacements, "0");
					});
			badgePartitionValues = badgePartitionValues.stream().filter(pair -> pair.getSecond() != 0)
					.collect(PairList.toPairList());
		}

		int imageWidth = 0;

		// Segments are placed left to right, and each one starts at the summed width of the
		// segments before it. First and last are judged after filtering, so the outer margins go
		// to the visible ends.
		for (int i = 0; i < badgePartitionValues.size(); i++) {
			boolean isFirstSegment = (i == 0);
			boolean isLastSegment = (i == badgePartitionValues.size() - 1);

			String formattedValue = StringUtils.format(badgePartitionValues.getSecond(i));
			int textWidth = computeTextWidth(formattedValue);
			String placeholderPrefix = badgePartitionValues.getFirst(i);

			imageWidth += formatBadgeSegment(imageWidth, isFirstSegment, isLastSegment, textWidth, placeholderPrefix,
					replacements);

		}

		// The total width is the sum of the segment widths. For a single segment it is textWidth +
		// 15 + 4 + 10 + 10.
		ESvgTemplatePlaceholder.SVG_RECT_WIDTH.insertInto(replacements, String.valueOf(imageWidth));
		return replacements;
	}

	/**
	 * Inserts the number of findings for a specified category into its placeholder if the number is positive or zero
	 * findings are shown.
	 */
	private void putPlaceholderFindingsValue(
			Map<String, String> replacements, ESvgTemplatePlaceholder placeholder, int numberOfFindings) {
		// Zero counts get no text placeholder unless zero findings are shown. Their segment is
		// hidden in that case anyway. Negative counts are also skipped unless zeros are shown.
		if (numberOfFindings > 0 || showZeroFindings) {
			placeholder.insertInto(replacements, StringUtils.format(numberOfFindings));
		}
	}

	/**
	 * Inserts the values for a given segment into the corresponding placeholders. Returns the complete width of the
	 * added segment.
	 */
	private static int formatBadgeSegment(int xPosition, boolean isFirstSegment, boolean isLastSegment, int textWidth,
			String placeholderPrefix, Map<String, String> replacements) {
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_WIDTH")
				.insertInto(replacements, String.valueOf(ICON_WIDTH));

		// After the first segment the icon sits one inner margin past the segment's start. The
		// first segment uses the wider outer margin measured from the badge's left edge.
		int iconXPosition = xPosition + INNER_MARGIN;
		if (isFirstSegment) {
			iconXPosition = OUTER_MARGIN;
		}
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_X").insertInto(replacements,
				String.valueOf(iconXPosition));

		// Width is text + icon + the gap between them, plus a left padding and a right padding.
		// Each padding is 10 at the badge's outer edge and 4 between segments. For example, text
		// 20 in a middle segment gives 20 + 15 + 4 + 4 + 4 = 47.
		int rectangleWidth = textWidth + ICON_WIDTH + INNER_MARGIN;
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
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "RECT_PATH_D")
				.insertInto(replacements, svgRectanglePath(xPosition, rectangleWidth));

		// The text starts one inner margin after the icon. For the first segment that is 10 + 15 +
		// 4 = 29.
		int textXPosition = iconXPosition + ICON_WIDTH + INNER_MARGIN;
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "TEXT_X").insertInto(replacements,
				String.valueOf(textXPosition));

		return rectangleWidth;
	}

	/** Inserts placeholder values into a gray badge. */
	private static Map<String, String> setupGrayBadge(String text) {
		Map<String, String> replacements = new HashMap<>();

		ESvgTemplatePlaceholder.SVG_GRAY_BADGE_TEXT.insertInto(replacements, text);

		// The text is padded by an outer margin on both sides, and the whole rectangle starts at x
		// = 0.
		int rectangleWidth = computeTextWidth(text) + 2 * OUTER_MARGIN;
		ESvgTemplatePlaceholder.SVG_GRAY_BADGE_PATH_D.insertInto(replacements, svgRectanglePath(0, rectangleWidth));
		ESvgTemplatePlaceholder.SVG_GRAY_BADGE_TEXT_X.insertInto(replacements, String.valueOf(OUTER_MARGIN));

		ESvgTemplatePlaceholder.SVG_RECT_WIDTH.insertInto(replacements, String.valueOf(rectangleWidth));
		return replacements;
	}

	/**
	 * Returns the badge template name which depending on if showZeroFindings is true and if all findings to display are
	 * zero the template for the gray badge is returned.
	 */
	private String getTemplateName() {
		if (areNoFindingsToDisplay()) {
			return GRAY_BADGE_TEMPLATE_NAME;
		}
		return FINDING_BADGE_TEMPLATE_NAME;
	}

	/**
	 * Checks if showZeroFindings is false and all findings to display are zero.
	 */
	private boolean areNoFindingsToDisplay() {
		// When zero findings are shown, even an all-zero delta uses the three-segment template.
		return !showZeroFindings && (addedFindings == 0 && inChangedCodeFindings == 0 && removedFindings == 0);
	}

	/** Placeholders in badge template */
	enum ESvgTemplatePlaceholder {
		ADDED_FINDINGS("added_findings"),
		UNMODIFIED_FINDINGS("unmodified_findings"),
		REMOVED_FINDINGS("removed_findings"),

		SVG_RECT_WIDTH("rect_width"), SVG_ADDED_RECT_PATH_D("added_rect_path_d"),
		SVG_UNMODIFIED_RECT_PATH_D("unmodified_rect_path_d"), SVG_REMOVED_RECT_PATH_D("removed_rect_path_d"),

		SVG_ADDED_ICON_X("added_icon_x"), SVG_ADDED_ICON_WIDTH("added_icon_width"),
		SVG_ADDED_TEXT_X("added_text_x"),
		SVG_UNMODIFIED_ICON_X("unmodified_icon_x"), SVG_UNMODIFIED_ICON_WIDTH("unmodified_icon_width"),
		SVG_UNMODIFIED_TEXT_X("unmodified_text_x"),
		SVG_REMOVED_ICON_X("removed_icon_x"), SVG_REMOVED_ICON_WIDTH("removed_icon_width"),
		SVG_REMOVED_TEXT_X("removed_text_x"),

		SVG_GRAY_BADGE_TEXT_X("gray_badge_text_x"), SVG_GRAY_BADGE_TEXT("gray_badge_text"),
		SVG_GRAY_BADGE_PATH_D("gray_badge_path_d");

		/** The name used in the svg template. */
		private final String svgPlaceholderName;

		/**
		 * Constructor
		 *
		 * @param svgPlaceholderName name of the placeholder in the badge template
		 */
		ESvgTemplatePlaceholder(String svgPlaceholderName) {
			this.svgPlaceholderName = svgPlaceholderName;
		}

		/** Insert this placeholder and the given value into the map of replacements. */
		public void insertInto(Map<String, String> replacements, String value) {
			// A later insert for the same placeholder overwrites the earlier value.
			replacements.put(svgPlaceholderName, value);
		}
	}
}
