/*
 * Turns one metric assessment into badge text: a title from the metric's name and description,
 * then colored segments, which BadgeCreator renders to the string the badge service returns as
 * SVG. Assessment-typed metrics get one segment per traffic-light color that occurs. Every other
 * value type gets a single segment holding the formatted value, colored by the metric's rating.
 */
package com.melnevo.service.metrics.badge;

import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.BadgeData;
import com.melnevo.service.metrics.assessment.MetricAssessment;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Helper class to create metric badges. */
public class MetricBadgeCreator {

	/** Creates a badge for a {@link MetricAssessment} */
	public static String createBadge(MetricAssessment metricAssessment) {
		BadgeData badgeData = new BadgeData();
		badgeData.appendTitle(metricAssessment.getMetricName(), metricAssessment.getDescription());
		// ASSESSMENT values hold a distribution of colors rather than one value, so only they take
		// the multi-segment path.
		if (metricAssessment.getType().equals(EMetricValueType.ASSESSMENT)) {
			addMultipleMetricValues(metricAssessment, badgeData);
		} else {
			addSingleMetricValue(metricAssessment, badgeData);
		}
		// Rendering happens only after every segment is appended, so the order of appends is the
		// left-to-right order on the badge.
		return new BadgeCreator().createBadge(badgeData);
	}

	/** Adds the values/colors for a {@link EMetricValueType} other than ASSESSMENT */
	private static void addSingleMetricValue(MetricAssessment metricAssessment, BadgeData badgeData) {
		String metricStringValue;
		switch (metricAssessment.getType()) {
		case NUMERIC:
			// The raw value is cast to double for the percentage formatter, so ratio metrics must
			// hold a Double value.
			if (metricAssessment.getProperties().contains(EMetricProperty.RATIO_METRIC)) {
				metricStringValue = StringUtils.formatAsPercentage((double) metricAssessment.getValue());
			} else {
				metricStringValue = metricAssessment.getFormattedTextValue();
			}
			break;
		case TIMESTAMP:
			// TIMESTAMP values must be held as a Long for this cast.
			metricStringValue = DateUtils.getUiFormattedDateString((Long) metricAssessment.getValue());
			break;
		default:
			metricStringValue = metricAssessment.getFormattedTextValue();
		}
		// The segment color comes from the rating, not from the value itself.
		badgeData.appendSegment(metricStringValue, metricAssessment.getRating().getHexValue());
	}

	/** Adds the values/colors for a {@link EMetricValueType#ASSESSMENT} */
	private static void addMultipleMetricValues(MetricAssessment metricAssessment, BadgeData badgeData) {
		Assessment assessment = (Assessment) metricAssessment.getValue();
		// A most frequent color of UNKNOWN is shown as a single "n/a" segment instead of a
		// percentage breakdown.
		if (assessment.getMostFrequentColor().equals(ETrafficLightColor.UNKNOWN)) {
			badgeData.appendSegment("n/a", ETrafficLightColor.UNKNOWN.getHexValue());
		} else {
			// Enum declaration order fixes the segment order, and colors with zero frequency are
			// skipped so no empty segments are drawn.
			for (int i = 0; i < ETrafficLightColor.values().length; i++) {
				ETrafficLightColor color = ETrafficLightColor.values()[i];
				if (assessment.getColorFrequency(color) > 0) {
					// Share of this color among all elements; for example, 3 of 12 gives 0.25
					// before percentage formatting.
					double relativeValue = ((double) assessment.getColorFrequency(color)) / assessment.getSize();
					String displayText = StringUtils.formatAsPercentage(relativeValue);
					badgeData.appendSegment(displayText, color.getHexValue());
				}
			}
		}
	}
}
