package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migrates dashboard descriptors by replacing renamed widget parameter names with their new names.
 */
public class MigrateVersion46Dashboards extends DashboardMigratorBase {

	/** Constructor */
	public MigrateVersion46Dashboards() {
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceParameterNames(descriptorJSON);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V46;
	}

	/** Replaces the old parameter names with the new ones. */
	public static String replaceParameterNames(String descriptorJSON) {
		// replaceAll treats its pattern as a regex. These literals contain no special characters
		// apart from the dot, which still matches itself. The trailing quote and colon make sure
		// only keys, not values, are renamed.
		descriptorJSON = descriptorJSON.replaceAll("\"Focus on changes\":", "\"Hide unchanged methods\":");
		descriptorJSON = descriptorJSON.replaceAll("\"Show only percent trend\":", "\"Show percent trend\":");
		descriptorJSON = descriptorJSON.replaceAll("\"Execution only\":", "\"Show execution\":");
		return descriptorJSON;
	}

}
