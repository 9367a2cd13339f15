package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Renames the widget configuration attribute
 * "Additional marker thresholdConfiguration" to
 * "Additional Marker Threshold Configuration" in all dashboards.
 */
public class MigrateVersion31Dashboards extends DashboardMigratorBase {

	/** Constructor */
	public MigrateVersion31Dashboards() {
		// Same constructor flag as the other dashboard migrators in this package.
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		// split it into widgets to apply the replacement per widget
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON,
				// the following replacement changes the
				// "Additional marker thresholdConfiguration" to
				// "Additional Marker Threshold Configuration"
				widgetString -> widgetString.replace("\"Additional marker thresholdConfiguration\"",
						"\"Additional Marker Threshold Configuration\""));
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V31;
	}

}
