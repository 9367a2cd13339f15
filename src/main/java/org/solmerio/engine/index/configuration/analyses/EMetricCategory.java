package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Represents a category of metrics. Getters return ids for the necessary metric types for this category.
 */
public enum EMetricCategory {

	/**
	 * Used for metrics that do not differ by color.
	 */
	ALL(MetricNames.FINDINGS_COUNT.getId(), MetricNames.FINDINGS_COUNT_BY_CATEGORY.getId(),
			ETrafficLightColor.UNKNOWN),

	/**
	 * Used for metrics related to red findings.
	 */
	RED(MetricNames.FINDINGS_COUNT_RED.getId(), MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED.getId(),
			ETrafficLightColor.RED),

	/**
	 * Used for metrics related to yellow findings.
	 */
	YELLOW(MetricNames.FINDINGS_COUNT_YELLOW.getId(), MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW.getId(),
			ETrafficLightColor.YELLOW);

	/** The id of the findings count metric of this category. */
	private final String findingsCountId;

	/** The id of the findings count by category metric of this category. */
	private final String findingsSummaryId;

	/** The color of the findings in this metric category. */
	private final ETrafficLightColor trafficLightColor;

	/** Contains all of the types' metrics' {@link #getFindingsCountId() ids} and {@link #getFindingsSummaryId() ids} */
	public static final String[] ALL_IDS = computeAllIds();

	/** Constructor for metric category */
	private EMetricCategory(String findingsCountId, String findingsSummaryId, ETrafficLightColor color) {
		this.findingsCountId = findingsCountId;
		this.findingsSummaryId = findingsSummaryId;
		this.trafficLightColor = color;
	}

	/**
	 * Computes the {@link #ALL_IDS}.
	 */
	private static String[] computeAllIds() {
		// ALL_IDS is initialized after the constants, so values() is already filled here.
		EMetricCategory[] metricsCategories = values();
		int numberOfCategories = metricsCategories.length;
		// Each category contributes two ids. With the three categories ALL, RED and YELLOW this
		// gives an array of six entries.
		String[] ids = new String[numberOfCategories * 2];

		for (int i = 0; i < numberOfCategories; i++) {
			// Adds both the findings count and the findings summary metric to the array.
			ids[i * 2] = metricsCategories[i].getFindingsCountId();
			// The ids are interleaved per category: the count id sits at the even index and the
			// summary id at the following odd index.
			ids[i * 2 + 1] = metricsCategories[i].getFindingsSummaryId();
		}
		return ids;
	}

	/** Getter for {@link #findingsCountId} */
	public String getFindingsCountId() {
		return findingsCountId;
	}

	/** Getter for {@link #findingsSummaryId} */
	public String getFindingsSummaryId() {
		return findingsSummaryId;
	}

	/** Getter for {@link #trafficLightColor} */
	public ETrafficLightColor getTrafficLightColor() {
		return trafficLightColor;
	}
}
