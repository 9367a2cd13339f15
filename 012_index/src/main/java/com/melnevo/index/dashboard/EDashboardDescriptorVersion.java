package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.MigrateVersion112Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion115Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion124IssueIdTestGapTreemapWidget;
import com.melnevo.core.migration.migrators.MigrateVersion169ShowActionsMetricsTableWidget;
import com.melnevo.index.migration.MigrateVersion168IssueWidgetSummaryOptions;

import org.checkerframework.checker.nullness.qual.NonNull;

/** An enumeration of all current and past versions of dashboards. */
public enum EDashboardDescriptorVersion implements IJsonFileVersion<DashboardDescriptor, Void> {

	/**
	 * Oldest version; no migration to it is possible.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_25 {
		// The oldest version has no predecessor, so asking for its migrator is a programming
		// error.
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Void serviceDataProviderMock) {
			throw new UnsupportedOperationException();
		}
	},

	/**
	 * Added new version property.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_26 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void serviceDataProviderMock)
				throws MigrationException {
			// Each constant's migrator turns JSON of the previous version into JSON of this
			// version; constants must stay in ascending order.
			return new JsonMigratorWithKnownResult(new MigrateVersion112Dashboards().migrateDescriptorJSON(json));
		}
	},

	/**
	 * Replaced LeakingClasses with MethodIsLongerThanMetric in widget selections
	 * and metric pattern finding ids.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_27 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void serviceDataProviderMock)
				throws MigrationException {
			return new JsonMigratorWithKnownResult(new MigrateVersion115Dashboards().migrateDescriptorJSON(json));
		}
	},

	/** Migration of issue_id_test_gap_treemap widget changed source_code to ts code. */
	DASHBOARD_DESCRIPTOR_VERSION_28 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void serviceDataProviderMock)
				throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion124IssueIdTestGapTreemapWidget().migrateDescriptorJSON(json));
		}
	},

	/**
	 * Metrics Table Widget has option to show actions and parameters determine which action
	 * to show. Parameters are encapsulated in an ActionDefinition object to give a more
	 * descriptive name.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_29 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void serviceDataProviderMock)
				throws MigrationException {
			// Note the migrator class numbers need not rise with the enum order; only the constant
			// order defines the migration sequence.
			return new JsonMigratorWithKnownResult(
					new MigrateVersion169ShowActionsMetricsTableWidget().migrateDescriptorJSON(json));
		}
	},

	/**
	 * Issue Widgets has Issue Summary Options. Issue Summary Options make analysis label and latest
	 * analysis day options for Issue Summary.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_30 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void serviceDataProviderMock)
				throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion168IssueWidgetSummaryOptions().migrateDescriptorJSON(json));
		}
	};

	/** The newest dashboard version. */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = EDashboardDescriptorVersion.values()[EDashboardDescriptorVersion
			.values().length - 1];
}
