package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion105Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion112Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion95Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion96Dashboards;

/**
 * The different dashboard descriptor versions and their corresponding
 * JSON serializability and migration code. When modifying the structure of the
 * dashboard descriptor, a new version has to be added here!
 */
public enum EDashboardDescriptorVersion implements IJsonFileVersion<DashboardDescriptor> {
	/** Dashboard descriptor as a XML file.*/
	DASHBOARD_DESCRIPTOR_VERSION_21 {
		// Version 21 was stored as XML, so there is no JSON migration step from it; reaching this
		// method throws instead of converting.
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new UnsupportedOperationException();
		}
	},

	/** Migrated using {@link MigrateVersion95Dashboards}. */
	DASHBOARD_DESCRIPTOR_VERSION_22 {
		@Override
		public String migrate(String json) throws MigrationException {
			return MigrateVersion95Dashboards.migrateDescriptor(json);
		}
	},

	/** Migrated using {@link MigrateVersion96Dashboards}. */
	DASHBOARD_DESCRIPTOR_VERSION_23 {
		@Override
		public String migrate(String json) throws MigrationException {
			return MigrateVersion96Dashboards.migrateDescriptor(json);
		}
	},

	/** Removes the attribute "Enable cushion" from all widgets. */
	DASHBOARD_DESCRIPTOR_VERSION_24 {
		@Override
		public String migrate(String json) throws MigrationException {
			// Only the widget objects are handed to the lambda; removing the key is a no-op for
			// widgets that never had it, so the step can run on any descriptor of this version.
			return new DashboardMigratorBase.SafeJsonWidgetMigrator(widgetElement -> {
				widgetElement.remove("Enable cushion");
				return widgetElement;
			}).migrate(json);
		}
	},

	/** Migrated using {@link MigrateVersion105Dashboards}. */
	DASHBOARD_DESCRIPTOR_VERSION_25 {
		@Override
		public String migrate(String json) throws MigrationException {
			return MigrateVersion105Dashboards.migrateDescriptor(json);
		}
	},

	/** Migrated using {@link MigrateVersion112Dashboards}. */
	DASHBOARD_DESCRIPTOR_VERSION_26 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new MigrateVersion112Dashboards().migrateDescriptorJSON(json);
		}
	};

	/**
	 * Current dashboard descriptor version.
	 */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = values()[values().length - 1];
}
