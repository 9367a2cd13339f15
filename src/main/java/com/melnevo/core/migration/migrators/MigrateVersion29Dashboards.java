package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migrates findings summary widgets in dashboard descriptors by renaming the following widget parameters:
 * - `"Show details"` becomes `"Show details (groups only)"`
 * - `"Show assessment"` becomes `"Assessment filter"` with the value `"Show all"`.
 * Additionally, a new parameter `"Selected categories"` is added.
 */
public class MigrateVersion29Dashboards extends DashboardMigratorBase {

	/** Parameter name in the new descriptor */
	public static final String SHOW_DETAILS_PARAMETER = "Show details (groups only)";

	/** Parameter name in the new descriptor */
	public static final String ASSESSMENT_FILTER_PARAMETER = "Assessment filter";

	/** Parameter name in the new descriptor */
	public static final String SELECTED_CATEGORIES_PARAMETER = "Selected categories";

	/** Constructor */
	public MigrateVersion29Dashboards() {
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceParameterNames(descriptorJSON);
	}

	/** Migrates the dashboard descriptor script */
	public static String replaceParameterNames(String descriptorJSON) {
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON, widgetString -> {
			// Widgets of other types are returned unchanged.
			if (!widgetString.trim().startsWith("\"findings-summary-")) {
				return widgetString;
			}

			// Rename "Show details" to "Show details (groups only)"
			String result = widgetString.replace("\"Show details\"", "\""
					.concat(SHOW_DETAILS_PARAMETER).concat("\""));
			// Any word value, such as true or false, is dropped, and the filter is set to "Show
			// all".
			result = result.replaceFirst("\"Show assessment\":\\s*\\w+", "\""
					.concat(ASSESSMENT_FILTER_PARAMETER).concat("\": \"Show all\""));
			// Add the new "Selected categories" parameter, once before "},{" and once before "}]"
			result = result.replaceFirst("\\s*\\}\\,\\s*\\{",
					",\n" + "\"".concat(SELECTED_CATEGORIES_PARAMETER).concat("\"")
							+ ": \""
							+ "\"},{");
			result = result.replaceFirst("\\s*\\}\\s*\\]", ",\n" + "\"".concat(SELECTED_CATEGORIES_PARAMETER)
					.concat("\"")
					+ ": \""
					+ "\"}]");
			return result;
		});
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V29;
	}
}
