/*
 * Adds an "Align center": true parameter to label widgets in dashboard descriptors. It is placed
 * between the "Enable formatting" and "Wrap text" parameters of each widget text that
 * splitByWidgetAndCorrectIfNeeded hands over.
 */
package com.melnevo.core.migration.migrators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Added alignCenter attribute to Label Widget Descriptor.
 */
public class MigrateVersion37Dashboards extends DashboardMigratorBase {

	public static final String ALIGN_CENTER_PARAMETER_TEXT = ",\"Align center\": true,";
	/**
	 * Group 1 keeps the formatting pair and group 3 the "Wrap text" key, so the replacement swaps
	 * only the comma and whitespace between them for the new text, which brings its own commas.
	 */
	private static final Pattern WIDGET_PARAMETERS_PATTERN = Pattern
			.compile("(\"Enable formatting\"\\s*:\\s*(true|false)),\\s*(\"Wrap text\"\\s*:)");

	public MigrateVersion37Dashboards() {
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return updateLabelWidgetParameters(descriptorJSON);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V37;
	}

	public static String updateLabelWidgetParameters(String descriptorJSON) {
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON, widgetString -> {
			if (!widgetString.trim().startsWith("\"label")) {
				return widgetString;
			}
			String result = widgetString;
			Matcher matcher = WIDGET_PARAMETERS_PATTERN.matcher(result);

			if (matcher.find()) {
				result = matcher.replaceAll("$1" + ALIGN_CENTER_PARAMETER_TEXT + "$3");
			}

			return result;
		});
	}
}
