package com.melnevo.core.migration.store;

import com.melnevo.core.migration.migrators.HistorizedToBranchedMigrator;
import com.melnevo.core.migration.migrators.MigrateVersion10ScannerRefactorings;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion13NotificationRules;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion16BUserGroups;
import com.melnevo.core.migration.migrators.MigrateVersion17Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion18NotificationRules;
import com.melnevo.core.migration.migrators.MigrateVersion19BlacklistIndex;
import com.melnevo.core.migration.migrators.MigrateVersion20RemoveTfsBuildSupportOption;
import com.melnevo.core.migration.migrators.MigrateVersion21ThresholdConfigurationIndex;
import com.melnevo.core.migration.migrators.MigrateVersion22SmtpServerOptions;
import com.melnevo.core.migration.migrators.MigrateVersion25RemoveProjectDurationOption;
import com.melnevo.core.migration.migrators.MigrateVersion26ProjectThresholdConfigurationsOption;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion29Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion2ServerOptions;
import com.melnevo.core.migration.migrators.MigrateVersion2UserOptions;
import com.melnevo.core.migration.migrators.MigrateVersion30Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion31Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion32Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion33TaskBranchInfo;
import com.melnevo.core.migration.migrators.MigrateVersion34Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion37Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion39Compression;
import com.melnevo.core.migration.migrators.MigrateVersion3Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion3UserGroups;
import com.melnevo.core.migration.migrators.MigrateVersion3UserOptions;
import com.melnevo.core.migration.migrators.MigrateVersion3Users;
import com.melnevo.core.migration.migrators.MigrateVersion40Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion41ParentedCommitDescriptor;
import com.melnevo.core.migration.migrators.MigrateVersion46Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion4UserOptions;
import com.melnevo.core.migration.migrators.MigrateVersion52BaselineInfo;
import com.melnevo.core.migration.migrators.MigrateVersion56DashboardHistory;
import com.melnevo.core.migration.migrators.MigrateVersion58AbapSystemDescriptor;
import com.melnevo.core.migration.migrators.MigrateVersion59DashboardTemplates;
import com.melnevo.core.migration.migrators.MigrateVersion5Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion60UserOptions;
import com.melnevo.core.migration.migrators.MigrateVersion61AbapSystemDescriptor;
import com.melnevo.core.migration.migrators.MigrateVersion64ActivateMailNotifications;
import com.melnevo.core.migration.migrators.MigrateVersion6Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion7Tasks;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion9Tasks;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;

/**
 * Registers the store migrators of the core bundle (dashboards, users, user groups, options,
 * notification rules, tasks, ...) with {@link StorageMigrationRegistry#MELNEVO_INSTANCE}, each for
 * the store whose values it rewrites.
 */
public final class StoreMigrations {

	/** Name of the global dashboards store. */
	private static final String DASHBOARDS = "dashboards";

	/** Name of the global dashboard templates store. */
	private static final String DASHBOARD_TEMPLATES = "dashboard-templates";

	/** Name of the global users store. */
	private static final String USERS = "users";

	/** Name of the global user groups store. */
	private static final String USER_GROUPS = "user-groups";

	/** Name of the global user options store. */
	private static final String USER_OPTIONS = "user-options";

	/** Name of the global server options store. */
	private static final String SERVER_OPTIONS = "server-options";

	/** Name of the global findings notification rules store. */
	private static final String FINDINGS_NOTIFICATION_RULES = "findings-notification-rules";

	/** Name of the global metric threshold configurations store. */
	private static final String METRIC_THRESHOLD_CONFIGURATIONS = "metric-threshold-configurations";

	/** Name of the global analysis profiles store. */
	private static final String ANALYSIS_PROFILES = "analysis-profiles";

	/** Name of the global project configurations store. */
	private static final String PROJECTS = "projects";

	/** Name of the project tasks store. */
	private static final String TASKS = "tasks";

	/** Name of the project options store. */
	private static final String PROJECT_OPTIONS = "project-options";

	/** Name of the project finding blacklist store. */
	private static final String FINDING_BLACKLIST = "finding-blacklist";

	/** Name of the project baselines store. */
	private static final String BASELINES = "baselines";

	/** Name of the branched project store holding the external analysis commit entry. */
	private static final String EXTERNAL_ANALYSIS_RESULTS = "external-analysis-results";

	private StoreMigrations() {
		// utility class
	}

	/** Registers all store migrators of this bundle, once per process (a second call has no effect). */
	public static synchronized void registerMigrators() {
		StorageMigrationRegistry registry = StorageMigrationRegistry.MELNEVO_INSTANCE;
		if (registry.getGeneralMigrator(EStorageSystemVersion.STORAGE_SYSTEM_V39) != null) {
			return;
		}

		// Recompression from gzip to LZ4 applies to the values of every store.
		registry.registerGeneralMigrator(new MigrateVersion39Compression());

		registerGlobal(registry, DASHBOARDS, new MigrateVersion3Dashboards(), new MigrateVersion5Dashboards(),
				new MigrateVersion6Dashboards(), new MigrateVersion8Dashboards(), new MigrateVersion11AssessmentPieCharts(),
				new MigrateVersion14Dashboards(), new MigrateVersion17Dashboards(),
				new MigrateVersion27NumberOfFindingsMetricName(), new MigrateVersion29Dashboards(),
				new MigrateVersion30Dashboards(), new MigrateVersion31Dashboards(), new MigrateVersion32Dashboards(),
				new MigrateVersion34Dashboards(), new MigrateVersion37Dashboards(), new MigrateVersion38Dashboards(),
				new MigrateVersion40Dashboards(), new MigrateVersion46Dashboards(), new MigrateVersion56DashboardHistory());
		registerGlobal(registry, DASHBOARD_TEMPLATES, new MigrateVersion59DashboardTemplates());
		registerGlobal(registry, USERS, new MigrateVersion3Users());
		registerGlobal(registry, USER_GROUPS, new MigrateVersion3UserGroups(), new MigrateVersion16BUserGroups());
		registerGlobal(registry, USER_OPTIONS, new MigrateVersion2UserOptions(), new MigrateVersion3UserOptions(),
				new MigrateVersion4UserOptions(), new MigrateVersion60UserOptions());
		registerGlobal(registry, SERVER_OPTIONS, new MigrateVersion2ServerOptions(),
				new MigrateVersion22SmtpServerOptions(), new MigrateVersion58AbapSystemDescriptor(),
				new MigrateVersion61AbapSystemDescriptor(), new MigrateVersion64ActivateMailNotifications());
		registerGlobal(registry, FINDINGS_NOTIFICATION_RULES, new MigrateVersion13NotificationRules(),
				new MigrateVersion18NotificationRules());
		registerGlobal(registry, METRIC_THRESHOLD_CONFIGURATIONS, new MigrateVersion21ThresholdConfigurationIndex());
		// The moved ELanguage class is serialized within analysis profiles and project configurations.
		registerGlobal(registry, ANALYSIS_PROFILES, new MigrateVersion10ScannerRefactorings());
		registerGlobal(registry, PROJECTS, new MigrateVersion10ScannerRefactorings());

		registerProject(registry, TASKS, new MigrateVersion7Tasks(), new MigrateVersion9Tasks(),
				new MigrateVersion33TaskBranchInfo());
		registerProject(registry, PROJECT_OPTIONS, new MigrateVersion20RemoveTfsBuildSupportOption(),
				new MigrateVersion25RemoveProjectDurationOption(),
				new MigrateVersion26ProjectThresholdConfigurationsOption());
		registerProject(registry, FINDING_BLACKLIST, new MigrateVersion19BlacklistIndex());
		registerProject(registry, BASELINES, new MigrateVersion52BaselineInfo());
		registerProject(registry, EXTERNAL_ANALYSIS_RESULTS, new HistorizedToBranchedMigrator(),
				new MigrateVersion41ParentedCommitDescriptor());
	}

	/** Registers the given migrators for the global store of the given name. */
	private static void registerGlobal(StorageMigrationRegistry registry, String storeName,
			IStorageMigrator... migrators) {
		for (IStorageMigrator migrator : migrators) {
			registry.registerGlobalMigrator(storeName, migrator);
		}
	}

	/** Registers the given migrators for the project store of the given name. */
	private static void registerProject(StorageMigrationRegistry registry, String storeName,
			IStorageMigrator... migrators) {
		for (IStorageMigrator migrator : migrators) {
			registry.registerProjectMigrator(storeName, migrator);
		}
	}
}
