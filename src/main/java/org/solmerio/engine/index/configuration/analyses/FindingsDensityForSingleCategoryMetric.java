package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Represents the findings density metric for a single category (e.g. quality group),
 * derived from a findings count for category metric.
 */
public class FindingsDensityForSingleCategoryMetric extends FindingsDensityMetric {

	/**
	 * Constructor for {@link FindingsDensityForSingleCategoryMetric}.
	 *
	 * @param baseMetric
	 *            the base findings count metric for the category. not derived findings count for all categories metric.
	 * @param categoryName
	 *            the name of the category this metric is tied to
	 */
	public FindingsDensityForSingleCategoryMetric(FindingsCountMetric baseMetric, String categoryName,
			ETrafficLightColor color) {
		// The id joins the density base name, the color and the category, which keeps it separate
		// from the project-wide density id.
		super(generateIdFromName(BASE_NAME, MetricNames.getColorString(color), categoryName), categoryName,
				String.format(BASE_DESCRIPTION + " in the quality indicator %s", MetricNames.getColorString(color, " ", ""),
						categoryName),
				"The number of" + MetricNames.getColorString(color, " ", "") + " findings in the quality indicator "
						+ categoryName + " per line of code",
				baseMetric, color);
	}
}
