package com.melnevo.service.findings.badge;

import com.melnevo.service.badge.BadgeCreatorBase;

import java.util.Arrays;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates the finding badges depending on the configuration either gray badges or colored badges are returned
 */
public class FindingBadgeCreator extends BadgeCreatorBase<FindingDelta> {

	private static final String FINDING_BADGE_TEMPLATE_NAME = "finding-badge-template.svg";
	private static final String GRAY_BADGE_TEMPLATE_NAME = "gray-single-value-badge-template.svg";

	private static final int INNER_MARGIN = 4;
	private static final int OUTER_MARGIN = 10;
	private static final int ICON_WIDTH = 15;
	/**
	 * The setter changes this after construction, so a creator that is shared between requests
	 * must not be switched per request.
	 */
	private boolean showZeroFindings = false;

	/**
	 * Creates a FindingBadgeCreator.
	 * @param showZeroFindings if true zero findings of the delta are still listed
	 */
	public FindingBadgeCreator(boolean showZeroFindings) {
		this.showZeroFindings = showZeroFindings;
	}

	private void putPlaceholderValue(ESvgTemplatePlaceholder placeholder, int numberOfFindings) {
		// When zero findings are hidden, a zero count never gets its value placeholder set.
		if (numberOfFindings > 0 || showZeroFindings) {
			putPlaceholderValue(placeholder.svgPlaceholderName,
					StringUtils.format(numberOfFindings));
		}
	}

	private void putPlaceholderValue(ESvgTemplatePlaceholder placeholder, String value) {
		putPlaceholderValue(placeholder.svgPlaceholderName, value);
	}

	@Override
	protected void putPlaceholderValues(FindingDelta findingDelta) {
		// This must agree with getTemplateName, which makes the same check, so that the
		// placeholders filled here match the template that is chosen.
		if (areNoFindingsToDisplay(findingDelta)) {
			setupGrayBadge("0");
		} else {
			setupFindingBadge(findingDelta);
		}
	}

	private void setupFindingBadge(FindingDelta findingDelta) {
		putPlaceholderValue(ESvgTemplatePlaceholder.ADDED_FINDINGS, findingDelta.getNumberOfAddedFindings());
		putPlaceholderValue(ESvgTemplatePlaceholder.UNMODIFIED_FINDINGS,
				findingDelta.getNumberOfFindingsInChangedCode());
		putPlaceholderValue(ESvgTemplatePlaceholder.REMOVED_FINDINGS, findingDelta.getNumberOfRemovedFindings());

		PairList<String, Integer> badgePartitionValues = PairList
				.zip(Arrays.asList("SVG_ADDED_", "SVG_UNMODIFIED_", "SVG_REMOVED_"),
						Arrays.asList(findingDelta.getNumberOfAddedFindings(),
								findingDelta.getNumberOfFindingsInChangedCode(),
								findingDelta.getNumberOfRemovedFindings()));

		if (!showZeroFindings) {
			badgePartitionValues.stream()
					.filter(pair -> pair.getSecond() == 0)
					.map(ImmutablePair::getFirst)
					.forEach(placeholderPrefix -> {
						// A zero-valued segment keeps its icon and text placeholders but with
						// width and positions of 0, so the template still finds a value for each
						// of them.
						putPlaceholderValue(ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_WIDTH"), "0");
						putPlaceholderValue(ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_X"), "0");
						putPlaceholderValue(ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "TEXT_X"), "0");
					});

			// Only non-zero segments remain from here on, so the first and last flags below refer
			// to the segments actually drawn.
			badgePartitionValues = badgePartitionValues.stream().filter(pair -> pair.getSecond() != 0)
					.collect(PairList.toPairList());
		}

		// We build the placeholder values for each part of the badge individually in
		// order to figure out the total width at the same time
		// and add the template rectangles for each badge part
		int imageWidth = 0;

		for (int i = 0; i < badgePartitionValues.size(); i++) {
			boolean isFirstSegment = i == 0;
			boolean isLastSegment = i == badgePartitionValues.size() - 1;

			String formattedValue = StringUtils.format(badgePartitionValues.getSecond(i));

			int textWidth = computeTextWidth(formattedValue);

			String placeholderPrefix = badgePartitionValues.getFirst(i);

			// Each segment starts where the previous one ended, so the running width is also the x
			// position of the next rectangle.
			imageWidth += formatBadgeSegment(imageWidth, isFirstSegment, isLastSegment, textWidth, placeholderPrefix);
		}

		putPlaceholderValue(ESvgTemplatePlaceholder.SVG_RECT_WIDTH, String.valueOf(imageWidth));
	}

	/**
	 * @return the overall path width of the path contributed
	 */
	private int formatBadgeSegment(int xPosition, boolean isFirstSegment, boolean isLastSegment,
			int textWidth, String placeholderPrefix) {
		// Note that in contrast to path calculation we do not differentiate between the
		// types of icons here. All icons are assumed to be rendered with the same size.

		putPlaceholderValue(ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_WIDTH"),
				String.valueOf(ICON_WIDTH));

		int iconXPosition = xPosition + INNER_MARGIN;
		// The first segment always starts at x = 0, so OUTER_MARGIN is an absolute position here
		// rather than an offset.
		if (isFirstSegment) {
			// put the icon to the far left with the margin
			iconXPosition = OUTER_MARGIN;
		}
		putPlaceholderValue(ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_X"),
				String.valueOf(iconXPosition));

		// Example: for a middle segment with text width 20, the width is 4 + 15 + 20 + 4 + 4 = 47;
		// as the only segment it is 4 + 15 + 20 + 10 + 10 = 59.
		int rectangleWidth = INNER_MARGIN + ICON_WIDTH + textWidth;
		if (isFirstSegment) {
			rectangleWidth += OUTER_MARGIN;
		} else {
			rectangleWidth += INNER_MARGIN;
		}

		if (isLastSegment) {
			rectangleWidth += OUTER_MARGIN;
		} else {
			rectangleWidth += INNER_MARGIN; // also right-pad points which does not make much sense but makes
			// offsets simpler to compute
		}

		putPlaceholderValue(ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "RECT_PATH_D"),
				svgRectanglePath(xPosition, rectangleWidth));

		// The text sits one INNER_MARGIN after the icon, which always takes ICON_WIDTH regardless
		// of its type.
		int textXPosition = iconXPosition + ICON_WIDTH + INNER_MARGIN;
		putPlaceholderValue(ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "TEXT_X"),
				String.valueOf(textXPosition));

		return rectangleWidth;
	}

	private void setupGrayBadge(String text) {
		putPlaceholderValue(ESvgTemplatePlaceholder.SVG_GRAY_BADGE_TEXT, text);

		// Example: a text width of 8 gives a gray rectangle 8 + 2 * 10 = 28 wide, with the text
		// starting at x = 10.
		int rectangleWidth = computeTextWidth(text) + 2 * OUTER_MARGIN;
		putPlaceholderValue(ESvgTemplatePlaceholder.SVG_GRAY_BADGE_PATH_D, svgRectanglePath(0, rectangleWidth));

		int textXPosition = OUTER_MARGIN;
		putPlaceholderValue(ESvgTemplatePlaceholder.SVG_GRAY_BADGE_TEXT_X, String.valueOf(textXPosition));

		putPlaceholderValue(ESvgTemplatePlaceholder.SVG_RECT_WIDTH, String.valueOf(rectangleWidth));
	}

	@Override
	protected String getTemplateName(FindingDelta findingDelta) {
		if (areNoFindingsToDisplay(findingDelta)) {
			return GRAY_BADGE_TEMPLATE_NAME;
		} else {
			return FINDING_BADGE_TEMPLATE_NAME;
		}
	}

	/**
	 * True only when zeros are hidden and all three counts are 0; with showZeroFindings set, the
	 * colored badge is always used, even for an empty delta.
	 */
	private boolean areNoFindingsToDisplay(FindingDelta findingDelta) {
		return !showZeroFindings && findingDelta.getNumberOfAddedFindings() == 0
				&& findingDelta.getNumberOfFindingsInChangedCode() == 0
				&& findingDelta.getNumberOfRemovedFindings() == 0;
	}

	/**
	 * @param showZeroFindings
	 *            whether to still show partitions and their values with zero
	 *            entities
	 */
	public void setShowZeroFindings(boolean showZeroFindings) {
		this.showZeroFindings = showZeroFindings;
	}

	/**
	 * @see #setShowZeroFindings(boolean)
	 */
	public boolean isShowZeroFindings() {
		return showZeroFindings;
	}

	/**
	 * defines the names of all the placeholders in the badge SVG template
	 */
	private enum ESvgTemplatePlaceholder {

		// value placeholders
		ADDED_FINDINGS("added_findings"),
		UNMODIFIED_FINDINGS("unmodified_findings"),
		REMOVED_FINDINGS("removed_findings"),

		// actual position and width placeholders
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

		private final String svgPlaceholderName;

		ESvgTemplatePlaceholder(String svgPlaceholderName) {
			this.svgPlaceholderName = svgPlaceholderName;
		}

	}
}
