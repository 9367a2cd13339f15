package com.melnevo.core.migration.migrators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for dashboard migrators that replace metrics in the widget descriptors and in the metric sections of
 * the widgets.
 */
public abstract class MetricReplacingDashboardMigratorBase extends DashboardMigratorBase {

	/** Regex pattern which matches all metrics section */
	private static final String SPLIT_WIDGET_BY_METRIC_PATTERN = "(?s)\"Metrics\"\\s*:\\s*(\\[.+?\\])";

	/** Constructor. */
	public MetricReplacingDashboardMigratorBase(boolean compressed) {
		super(compressed);
	}

	/** Migrates the metrics in the given descriptor JSON. */
	public String migrate(String descriptorJson) {
		String finalDescriptorJSON = correctWidgetDescriptors(descriptorJson);

		return splitByWidgetAndCorrectIfNeeded(finalDescriptorJSON, widgetString -> {
			// Group 0 is the whole "Metrics": [...] section; only the metric names inside it are
			// rewritten.
			Pattern pattern = Pattern.compile(SPLIT_WIDGET_BY_METRIC_PATTERN);
			Matcher matcher = pattern.matcher(widgetString);
			if (!matcher.find()) {
				return widgetString;
			}
			// at this point, we now ensured that there are metrics available to migrate
			// Every metrics section in this widget gets its own replacement, inserted literally.
			StringBuffer result = new StringBuffer();
			do {
				String replacement = matcher.group(0).replaceAll(getSingleMetricRegex(), getSingleMetricReplacement());
				matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
			} while (matcher.find());
			matcher.appendTail(result);
			return result.toString();
		});
	}

	/**
	 * Corrects the all widget descriptor using {@link #correctWidgetDescriptorIfNeeded(String, String)} and returns
	 * the new json string. Note: You can implement this and return the source as-is if the current migrator bases only
	 * on metrics.
	 */
	protected String correctWidgetDescriptors(String finalDescriptorJSON) {
		// "Primary Metric" and "Color Metric" are handled separately from "Metric", so the regex
		// for one must not also match the others.
		finalDescriptorJSON = correctWidgetDescriptorIfNeeded(finalDescriptorJSON, "Primary Metric");

		finalDescriptorJSON = correctWidgetDescriptorIfNeeded(finalDescriptorJSON, "Metric");
		finalDescriptorJSON = correctWidgetDescriptorIfNeeded(finalDescriptorJSON, "Color Metric");
		return finalDescriptorJSON;
	}

	/**
	 * Takes the given widget and corrects give the widget descriptor variable the new internal migrated metric. The
	 * metric is name of the given descriptor. This descriptor is replaced using a regex patter,
	 * {@link #getWidgetDescriptorRegex(String)}.
	 */
	protected String correctWidgetDescriptorIfNeeded(String json, String metric) {
		String regex = getWidgetDescriptorRegex(metric);
		String replacement = getWidgetDescriptorReplacement(metric);
		return json.replaceAll(regex, replacement);
	}

	/**
	 * The regular expression which is used to migrated the widget description object.
	 */
	protected abstract String getWidgetDescriptorRegex(String metric);

	/**
	 * The replacement which is used to migrated the widget description object.
	 */
	protected abstract String getWidgetDescriptorReplacement(String metric);

	/**
	 * The regular expression which is used to migrated all single metric contained in the metric section of the
	 * widget.
	 */
	protected abstract String getSingleMetricRegex();

	/**
	 * The replacement which is used to migrated all single metric contained in the metric section of the widget.
	 */
	protected abstract String getSingleMetricReplacement();
}
