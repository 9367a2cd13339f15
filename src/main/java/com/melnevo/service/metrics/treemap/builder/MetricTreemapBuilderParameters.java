package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.regex.Pattern;

/**
 * holds parameters for the metric tree map builder.
 */
public class MetricTreemapBuilderParameters {

	/** Default value for value limit parameter. */
	public static final int DEFAULT_VALUE_LIMIT = -1;

	/** Regex pattern for resources to be included */
	public final Pattern includePattern;

	/** Regex pattern for resources to be excluded */
	public final Pattern excludePattern;

	/** Index of metric used for obtaining the metric's color. */
	public final int colorMetricIndex;

	/** Default used for the optional colorMetric */
	public final Object colorMetricDefault;

	/** Base color specified by the user. */
	public final Color baseColor;

	/**
	 * -1 is the "not set" marker checked by customMinimumValueDiffersFromDefault, so a user-chosen
	 * minimum of exactly -1 counts as unset.
	 */
	private double customMinValue = -1;

	/**
	 * Same -1 marker for the maximum; a custom maximum of exactly -1 counts as unset.
	 */
	private double customMaxValue = -1;

	/** Constructor with all parameters. */
	public MetricTreemapBuilderParameters(Pattern includePattern, Pattern excludePattern, int colorMetricIndex,
										  Object colorMetricDefault, Color baseColor, double customMinValue, double customMaxValue) {
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;
		this.colorMetricIndex = colorMetricIndex;
		this.colorMetricDefault = colorMetricDefault;
		this.baseColor = baseColor;
		this.customMinValue = customMinValue;
		this.customMaxValue = customMaxValue;
	}

	/** Constructor without custom rectangle min and max values */
	public MetricTreemapBuilderParameters(Pattern includePattern, Pattern excludePattern, int colorMetricIndex,
										  Object colorMetricDefault, Color baseColor) {
		// Passing -1 for both bounds leaves the custom minimum and maximum unset.
		this(includePattern, excludePattern, colorMetricIndex, colorMetricDefault, baseColor, -1, -1);
	}

	/** Returns true if the user specified a custom minimum. */
	public boolean customMinimumValueDiffersFromDefault() {
		return customMinValue != -1;
	}

	/** Returns true if the user specified a custom maximum. */
	public boolean customMaximumValueDiffersFromDefault() {
		return customMaxValue != -1;
	}

	public double getCustomMinValue() {
		return customMinValue;
	}

	public double getCustomMaxValue() {
		return customMaxValue;
	}
}
