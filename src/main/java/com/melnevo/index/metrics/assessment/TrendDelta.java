package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The change since the last measurement. The change is represented as formatted text that can be shown to the user.
 *
 * @param formattedText the formatted delta text, one comma-separated entry per changed traffic light color
 */
@ExportToTypeScript
public record TrendDelta(@JsonProperty("formattedText") String formattedText) implements Serializable {

	/**
	 * Always shows a sign; fractional parts are rounded away, e.g. 3 gives "+3" and -2 gives "-2".
	 */
	private static final NumberFormat PLUS_MINUS_NUMBER_FORMAT = new DecimalFormat("+#;-#");

	/**
	 * Relative deltas below 0.05 percent in magnitude are shown as a zero delta.
	 */
	private static final double RELATIVE_DELTA_ZERO_THRESHOLD = 0.0005;

	/**
	 * Empty text; the same value that calculateAndFormatDelta yields when no color frequency
	 * changed.
	 */
	public static final TrendDelta EMPTY = new TrendDelta("");

	public static final TrendDelta NOT_AVAILABLE = new TrendDelta("-");

	private static final String DELTA_VALUES_DELIMITER = ", ";

	/**
	 * Sign is fixed to plus, so a small negative change also reads "+0.0%".
	 */
	private static final String FORMATTED_ZERO_DELTA = "+0.0%";

	/**
	 * Creates a formatted delta text based on the given two {@link Assessment}s for all {@link ETrafficLightColor}s.
	 */
	public static TrendDelta calculateAndFormatDelta(Assessment oldAssessment, Assessment newAssessment) {
		// Colors whose relative frequency is unchanged are left out, so an unchanged assessment
		// gives empty text.
		String formattedDeltaText = ETrafficLightColor.getTrafficLightColors().stream()
				.filter(color -> calculateRelativeFrequencyDelta(color, oldAssessment,
						newAssessment) != 0) // filter those TrafficLightColors that did not change
				.map(color -> calculateAndFormatDelta(color, oldAssessment, newAssessment))
				.collect(Collectors.joining(DELTA_VALUES_DELIMITER));
		return new TrendDelta(formattedDeltaText);
	}

	private static String calculateAndFormatDelta(ETrafficLightColor color, Assessment oldAssessment,
												  Assessment newAssessment) {
		String absoluteDeltaText = calculateAndFormatAbsoluteDelta(color, oldAssessment, newAssessment);
		String relativeDeltaText = calculateAndFormatRelativeDelta(color, oldAssessment, newAssessment);

		// Example: a color with short text "R" going from 2 to 5 entries and 0.10 to 0.25 relative
		// frequency gives "R: +3 (+15...%)", the percent text following Assessment.PERCENT_FORMAT.
		return color.getShortDisplayText() + ": " + absoluteDeltaText + " (" + relativeDeltaText + ")";
	}

	/**
	 * Calculates the relative frequency delta for the {@link ETrafficLightColor} provided.
	 *
	 * <p>
	 * The relative frequency delta will be in the interval [-1, 1].
	 */
	@VisibleForTesting
	static double calculateRelativeFrequencyDelta(ETrafficLightColor color, Assessment oldAssessment,
												  Assessment newAssessment) {
		return newAssessment.getRelativeColorFrequency(color) - oldAssessment.getRelativeColorFrequency(color);
	}

	/**
	 * Calculates and formats the absolute frequency delta for the supplied {@link ETrafficLightColor}.
	 */
	private static String calculateAndFormatAbsoluteDelta(ETrafficLightColor color, Assessment oldAssessment,
														  Assessment newAssessment) {
		// Absolute counts may change while relative frequency stays the same; such colors are
		// already filtered out by the caller.
		double absoluteDelta = newAssessment.getColorFrequency(color) - oldAssessment.getColorFrequency(color);
		return PLUS_MINUS_NUMBER_FORMAT.format(absoluteDelta);
	}

	/**
	 * Calculates and formats the relative frequency delta for the supplied {@link ETrafficLightColor}.
	 *
	 * <p>
	 * Deltas that are close to zero are formatted as a zero delta.
	 */
	private static String calculateAndFormatRelativeDelta(ETrafficLightColor color, Assessment oldAssessment,
														  Assessment newAssessment) {
		double colorRelativeDelta = calculateRelativeFrequencyDelta(color, oldAssessment, newAssessment);
		// A nonzero delta below the threshold passes the filter but still prints as zero percent,
		// next to its absolute change.
		if (Math.abs(colorRelativeDelta) < RELATIVE_DELTA_ZERO_THRESHOLD) {
			return FORMATTED_ZERO_DELTA;
		}

		String colorRelativeDeltaFormatted = Assessment.PERCENT_FORMAT.format(colorRelativeDelta);
		// Only positive values get an explicit plus; negatives keep the sign from PERCENT_FORMAT.
		if (colorRelativeDelta > 0) {
			colorRelativeDeltaFormatted = "+" + colorRelativeDeltaFormatted;
		}
		return colorRelativeDeltaFormatted;
	}
}
