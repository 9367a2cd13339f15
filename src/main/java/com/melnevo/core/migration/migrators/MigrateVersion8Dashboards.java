package com.melnevo.core.migration.migrators;

import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

public class MigrateVersion8Dashboards extends DashboardMigratorBase {

	/** JSON text added for all used findings summary widgets */
	public static final String TIME_PARAMETER_TEXT = "\"Findings since\": {\"type\": \"timespan\"," +
			"\"value\":0}";

	/** JSON text added for all used findings summary widgets */
	public static final String SHOW_TIMESPAN_TEXT_PARAMTER_TEXT = "\"Show timespan text\" : false";

	public MigrateVersion8Dashboards() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V8;
	}

	/**
	 * We remove the baseline parameter and instead add two new ones, as this corresponds to the current widget
	 * behavior.
	 */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return updateFindingsSummaryWidgets(descriptorJSON);
	}

	/**
	 * We remove the baseline parameter and instead add two new ones, as this corresponds to the current widget
	 * behavior.
	 *
	 * @param descriptorJSON JSON representation of a {@link DashboardDescriptor}
	 * @return the updated dashboard JSON string
	 */
	public static String updateFindingsSummaryWidgets(String descriptorJSON) {
		// Widgets other than findings summary widgets pass through unchanged; the match depends on
		// the widget key being the first quoted text after trimming.
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON, widgetString -> {
			if (!widgetString.trim().startsWith("\"findings-summary-")) {
				return widgetString;
			}

			if (widgetStringContainsParameter(widgetString, "Baseline")) {
				// Removal runs before the inserts, so the first comma that insertParameter uses is
				// never the one removeBaselineParameter drops.
				widgetString = removeBaselineParameter(widgetString);
			}
			// Each insert is skipped if the parameter is already there, so running the migration
			// twice does not add duplicates.
			widgetString = insertParameterIfNotContained(widgetString, "Findings since", TIME_PARAMETER_TEXT);
			widgetString = insertParameterIfNotContained(widgetString, "Show timespan text",
					SHOW_TIMESPAN_TEXT_PARAMTER_TEXT);
			return widgetString;
		});
	}

	/**
	 * Removes the baseline parameter from the given widget JSON string.
	 *
	 * @param widgetString a JSON representation of a widget
	 * @return a JSON representation of the widget, after removing the aforementioned parameter
	 */
	private static String removeBaselineParameter(String widgetString) {
		// Matches the colon, a null or quoted string value, and one optional trailing comma; the
		// lazy match stops at the first closing quote, so a value with an escaped quote would be
		// cut short.
		String regexUntilParameterContentEnd = "\\s*:\\s*(null|\\\".*?\\\"),?";
		String baseline = "\"Baseline\"";
		// The caller has already found the parameter, so the offset is never -1 here.
		int startOffset = widgetString.indexOf(baseline);
		String beforeParameter = widgetString.substring(0, startOffset).trim();
		String afterParameter = widgetString.substring(startOffset + baseline.length())
				.replaceFirst(regexUntilParameterContentEnd, "").trim();
		// If Baseline was the last parameter, the comma left before it would come right before the
		// closing brace, so it is dropped.
		if (beforeParameter.endsWith(",") && afterParameter.startsWith("}")) {
			beforeParameter = beforeParameter.substring(0, beforeParameter.length() - 1);
		}
		return beforeParameter + afterParameter;
	}

	/**
	 * Inserts a parameter to the given widgetString  if the parameter of the given name is not
	 * already contained in the string.
	 *
	 * @param widgetString  a JSON representation of a widget without whitespace
	 * @param parameterName the name of the desired parameter
	 * @param parameterText the text of the desired parameter
	 * @return a JSON representation of the widget, after adding the desired parameter
	 */
	private static String insertParameterIfNotContained(String widgetString, String parameterName,
														String parameterText) {
		if (!widgetStringContainsParameter(widgetString, parameterName)) {
			widgetString = insertParameter(widgetString, parameterText);
		}
		return widgetString;
	}

	/**
	 * Inserts a parameter to the given widgetString
	 *
	 * @param widgetString  a JSON representation of a widget without whitespace
	 * @param parameterText the text of the desired parameter
	 * @return a JSON representation of the widget, after adding the desired parameter
	 */
	private static String insertParameter(String widgetString, String parameterText) {
		// The text goes after the first comma in the widget, so the widget must already hold at
		// least one comma-separated entry or nothing is inserted.
		return widgetString.replaceFirst(",", "," + parameterText + ",");
	}

	/**
	 * @param widgetString  a JSON representation of a widget without whitespace
	 * @param parameterName the name of the desired parameter
	 * @return whether or not the widget contains a parameter of the given name
	 */
	private static boolean widgetStringContainsParameter(String widgetString, String parameterName) {
		// The leading comma means a parameter in first position, with no comma before it, is not
		// detected.
		Pattern pattern = Pattern.compile(",\\s*\"" + Pattern.quote(parameterName) + "\"\\s*:");
		return pattern.matcher(widgetString).find();
	}
}
