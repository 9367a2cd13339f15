package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migrates dashboard descriptors by replacing the numeric widget options 'Max. days' and 'Time period (days)' with a
 * 'Trend' object.
 */
public class MigrateVersion6Dashboards extends DashboardMigratorBase {

	/** Constructor */
	public MigrateVersion6Dashboards() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V6;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceOldTrendFormat(descriptorJSON);
	}

	/** Replace widgets with old trend format. */
	public static String replaceOldTrendFormat(String descriptorJSON) {
		// Both patterns accept only non-negative integers and map to the same trend object.
		String maxDaysPatters = "\"Max. days\":\\s*(\\d+)";
		String replacement = "\"Trend\": {\"type\":\"timespan\",\"value\":$1}";

		String timePeriodPattern = "\"Time period \\(days\\)\":\\s*(\\d+)";

		String newDescriptor = descriptorJSON.replaceAll(maxDaysPatters, replacement);
		// Both replacements apply in sequence. A widget that has both options ends up with two
		// "Trend" keys.
		return newDescriptor.replaceAll(timePeriodPattern, replacement);
	}

}
