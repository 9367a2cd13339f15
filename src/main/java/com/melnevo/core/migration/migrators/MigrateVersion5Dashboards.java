package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migrates dashboard descriptors using the old numeric 'Trend (Days)' parameter to a 'Trend' object holding the type
 * and value of the trend parameter.
 */
public class MigrateVersion5Dashboards extends DashboardMigratorBase {

	/** Constructor */
	public MigrateVersion5Dashboards() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V5;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceOldTrendFormat(descriptorJSON);
	}

	/** Replace dashboard following the old trend format. */
	public static String replaceOldTrendFormat(String descriptorJSON) {
		// Only non-negative integer day counts are matched. Any whitespace after the colon is
		// allowed.
		String pattern = "\"Trend \\(Days\\)\":\\s*(\\d+)";
		// For example, "Trend (Days)": 30 becomes "Trend": {"type":"timespan","value":30}. The
		// lower-case type is later rewritten by MigrateVersion40Dashboards.
		String replacement = "\"Trend\": {\"type\":\"timespan\",\"value\":$1}";
		return descriptorJSON.replaceAll(pattern, replacement);
	}

}
