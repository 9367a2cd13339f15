/*
 * Sets up the Melnevo bundle once per loaded class and records a version string for every
 * instance. The first constructor call stores itself in the static `instance` field. It then fills
 * the process-wide registries in a fixed sequence: global indices, server/user/project options,
 * configuration contributors and license-gated connectors, file loaders, and storage migrators.
 * After that come services, Simulink label lookups, a code link provider and, if Audit is
 * licensed, custom checks. All of this runs under the class monitor that `getInstance` also locks,
 * so readers see the singleton only after registration completes; later constructions skip
 * registration entirely.
 */
package com.melnevo.index;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.migration.migrators.MigrateVersion65TaskLastStatusUpdateTimestamp;
import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.index.configuration.tools.AnalysisToolsContributor;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.MetricThresholdConfigurationLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;
import com.melnevo.index.fileloaders.MelnevoBackupFileLoader;
import com.melnevo.index.issues.github.GitHubBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.jira.JiraBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.rtc.RtcBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.melnevo.CommitMessageIssueTrackerConnectorDescriptor;
import com.melnevo.index.issues.tfs.TfsWorkItemTrackerConnectorDescriptor;
import com.melnevo.index.migration.MigrateVersion12AnalysisProfiles;
import com.melnevo.index.migration.MigrateVersion23IntroduceBaseClass;
import com.melnevo.index.migration.MigrateVersion42DotNetVersionIndex;
import com.melnevo.index.migration.MigrateVersion43BlacklistIndex;
import com.melnevo.index.migration.MigrateVersion44DotnetMappingIndex;
import com.melnevo.index.migration.MigrateVersion49ProjectOptions;
import com.melnevo.index.migration.MigrateVersion53TestExecution;
import com.melnevo.index.migration.MigrateVersion55ServiceLoadEntry;
import com.melnevo.index.migration.blacklisttype.MigrateVersion51BlacklistInfos;
import com.melnevo.index.migration.ext_main_branch_v63.MigrateVersion63RemoveExtMainBranchFromBranchedStore;
import com.melnevo.index.migration.ext_main_branch_v63.MigrateVersion63RemoveExtMainBranchFromUnBranchedStore;
import com.melnevo.index.migration.external_credentials_v47.MigrateVersionV47ExternalCredentialsIndex;
import com.melnevo.index.migration.permissions_v45.MigrateVersion45PermissionIndex;
import com.melnevo.index.migration.permissions_v62.MigrateVersion62PermissionIndex;
import com.melnevo.index.migration.v48_external_analysis_result.MigrateV48ExternalAnalysisResult;
import com.melnevo.index.migration.v54_test.MigrateVersion54ExternalAnalysisTestUniformPaths;
import com.melnevo.index.option.FindingsBaseliningOption;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.repository.artifactory.ArtifactoryRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnectorDescriptor;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.tfs.TfsRepositoryConnectorDescriptor;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.index.sap.SAPSystemOption;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;
import com.melnevo.index.simulink.tracing.SimulinkCodeTraceLinkProvider;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationOption;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;
import com.melnevo.index.usage_data.UsageDataReportingOption;

import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.simulink.builder.SimulinkRegistry;

/**
 * Bundle context for the Melnevo {@link BundleContext}
 */
public class BundleContext extends BundleContextBase {

	/**
	 * Used only when reading `version.txt` fails.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Has the form "Version <current version> (<version.txt text or Developer Version>)"; it is
	 * computed per instance, including instances that do not become the singleton.
	 */
	private final String melnevoVersionDetails;

	/**
	 * The singleton instance. Set in the constructor.
	 */
	private static BundleContext instance;

	/**
	 * Constructor.
	 */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		// Read outside the lock, so every constructed context gets its own details even when it
		// returns early below.
		melnevoVersionDetails = readMelnevoVersionDetails();
		// Locks the same monitor as the static synchronized `getInstance`, so another thread
		// calling it blocks until every registration step below has finished.
		synchronized (BundleContext.class) {
			// Any construction after the first returns here, so the global registries are filled
			// once; such an instance still works as a context but is never returned by
			// `getInstance`.
			if (instance != null) {
				return;
			}
			// Set before registration starts; because Java monitors are reentrant, code on this
			// thread that calls `getInstance` during the steps below already receives this
			// instance.
			instance = this;

			// register structure to be used for indices
			registerGlobalIndices(bundleInfo);

			// register options
			registerOptions();

			// register schema elements
			registerConfiguration();

			// register file loaders
			registerFileLoaders();

			// register migrations
			registerMigrations();

			// find and register services
			ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);

			// load simulink lookup files
			loadSimulinkLookupFiles();

			// Register custom code link provider which resolves Simulink Labels
			TokenElementService.registerCodeLinkProviderFactory(SimulinkCodeTraceLinkProvider::new);

			// If audit is licensed, find and register all checks
			registerAuditCustomChecksIfLicensed(bundleInfo);
		}
	}

	/**
	 * Returns a string containing the Melnevo version details.
	 */
	public String getMelnevoVersionDetails() {
		// Fixed at construction; never recomputed.
		return melnevoVersionDetails;
	}

	/**
	 * Reads the Melnevo version details.
	 */
	private String readMelnevoVersionDetails() {
		// Example: if `version.txt` holds "build 1234\n", the result is "Version <CURRENT_VERSION>
		// (build 1234)"; without a readable file it is "Version <CURRENT_VERSION> (Developer
		// Version)".
		StringBuilder details = new StringBuilder();
		details.append("Version ").append(EMelnevoVersion.CURRENT_VERSION);
		// An empty file yields an empty string rather than an empty Optional, giving "()" instead
		// of the developer fallback.
		details.append(" (").append(readVersionFile().orElse("Developer Version")).append(")");
		return details.toString();
	}

	/**
	 * Reads the version details provided via the `version.txt` file if available.
	 */
	private Optional<String> readVersionFile() {
		try {
			// `getResourceAsFile` is inherited from the base class and resolves the path relative
			// to the bundle's resources.
			File versionFile = getResourceAsFile("version.txt");
			// A missing or unreadable file is not an error: it returns empty without logging, and
			// the caller falls back to "Developer Version".
			if (!FileSystemUtils.isReadableFile(versionFile)) {
				return Optional.empty();
			}
			// `trim` removes surrounding whitespace such as a trailing newline, so it does not end
			// up inside the parentheses.
			return Optional.of(FileSystemUtils.readFileUTF8(versionFile).trim());
		} catch (IOException e) {
			// A read failure is logged with its exception and otherwise treated like a missing
			// file, so construction continues.
			LOGGER.error("Unable to read Melnevo version details from file.", e);
			return Optional.empty();
		}
	}

	/**
	 * Finds and registers all global indices.
	 */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		// The crawler derives the global index definitions from the bundle, and the schema
		// registry receives them all in one call.
		GlobalSchemaRegistry.getInstance()
				.registerGlobalIndices(IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/**
	 * Registers options descriptor.
	 */
	private static void registerOptions() {
		// Each scope has its own singleton registry; an option key is registered only in the
		// registry it is added to here.
		registerServerOptions();
		registerUserOptions();
		registerProjectOptions();
	}

	private static void registerServerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();
		// Arguments are key, display label, option class and two flags; these four server options
		// pass false for both flags.
		serverOptionRegistry.registerOptionDescriptor("schedule.backup", "Automatic backup",
				AutoBackupOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("usage-data-reporting", "Usage Data Reporting",
				UsageDataReportingOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("late.upload.schedule",
				"Late External Upload Processing", LateExternalUploadScheduleOption.class, false, false);
		// Unlike the connectors, ABAP options are registered whatever the license; only the last
		// flag depends on it, becoming true when ABAP is not licensed.
		serverOptionRegistry.registerOptionDescriptor("sap.abap.global",
				"SAP ABAP System Connections - Global Settings", GlobalSapSystemConnectionOption.class, false,
				!LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
		// Same ABAP license dependency as above, but with the first flag set to true, as for the
		// Git private key option.
		serverOptionRegistry.registerOptionDescriptor("sap.abap.system", "SAP ABAP System Connection",
				AbapSystemDescription.class, true, !LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
		serverOptionRegistry.registerOptionDescriptor("precommit.limit.options", "Pre-Commit Limits",
				PreCommitLimitsOption.class, false, false);
		// Shares the flag pair true/false with the ABAP system connection option.
		serverOptionRegistry.registerOptionDescriptor("git.privatekey", "Git Private Key",
				GitPrivateKeyOption.class, true, false);
	}

	private static void registerUserOptions() {
		UserOptionRegistry userOptionRegistry = UserOptionRegistry.getInstance();
		// Both user options pass true as the last flag, while every project option passes false
		// for both.
		userOptionRegistry.registerOptionDescriptor("findings.baselining", "Findings baselining",
				FindingsBaseliningOption.class, true, true);
		userOptionRegistry.registerOptionDescriptor("tasks.mail.notifications",
				"Task Notification Settings", TaskNotificationOption.class, false, true);
	}

	private static void registerProjectOptions() {
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		projectOptionRegistry.registerOptionDescriptor("sap.system", "SAP System Connection",
				SAPSystemOption.class, false, false);
		projectOptionRegistry.registerOptionDescriptor("simulink.opaque-libraries", "Opaque Libraries",
				SimulinkOpaqueLibrariesOption.class, false, false);
		// The label only tells users that a change needs full re-analysis; nothing in this
		// registration enforces or triggers it.
		projectOptionRegistry.registerOptionDescriptor("review.baseline",
				"Code Review Baseline Date. When changing this value, a full re-analysis of the project is necessary.",
				CodeReviewBaselineOption.class, false, false);
		projectOptionRegistry.registerOptionDescriptor("threshold.configurations",
				"Threshold Configuration List", ProjectThresholdConfigurationsOption.class, false, false);
	}

	/**
	 * Registers configuration elements.
	 */
	private static void registerConfiguration() {
		// Both contributors are added before any connector descriptor reaches the same registry.
		ConfigRegistry.getInstance().addContributor(new AnalysisContributor());

		ConfigRegistry.getInstance().addContributor(new AnalysisToolsContributor());

		registerRepositoryConnectors();
		registerIssueTrackers();
	}

	private static void registerIssueTrackers() {
		// Each tracker is added only if its enum value is licensed at this moment; the license is
		// checked once, during construction.
		registerIfLicensed(JiraBugTrackerConnectorDescriptor.class, EIssueTracker.JIRA);
		registerIfLicensed(TfsWorkItemTrackerConnectorDescriptor.class, EIssueTracker.TFS);
		registerIfLicensed(GitHubBugTrackerConnectorDescriptor.class, EIssueTracker.GITHUB);
		registerIfLicensed(RtcBugTrackerConnectorDescriptor.class, EIssueTracker.RTC);
		// The commit-message tracker has no license check and is always added.
		ConfigRegistry.getInstance().addConnectorDescriptor(CommitMessageIssueTrackerConnectorDescriptor.class);
	}

	private static void registerRepositoryConnectors() {
		// All eight repository connectors are license-gated, each via its own
		// `ERepositoryConnector` value.
		registerIfLicensed(GitRepositoryConnectorDescriptor.class, ERepositoryConnector.GIT);
		registerIfLicensed(ArtifactoryRepositoryConnectorDescriptor.class, ERepositoryConnector.ARTIFACTORY);
		registerIfLicensed(TfsRepositoryConnectorDescriptor.class, ERepositoryConnector.TFS);
		registerIfLicensed(GerritRepositoryConnectorDescriptor.class, ERepositoryConnector.GERRIT);
		registerIfLicensed(GitHubRepositoryConnectorDescriptor.class, ERepositoryConnector.GITHUB);
		registerIfLicensed(BitbucketCloudRepositoryConnectorDescriptor.class, ERepositoryConnector.BITBUCKET);
		registerIfLicensed(BitbucketServerRepositoryConnectorDescriptor.class, ERepositoryConnector.BITBUCKET_SERVER);
		registerIfLicensed(GitLabRepositoryConnectorDescriptor.class, ERepositoryConnector.GITLAB);

	}

	/**
	 * Overload chosen by the enum type of the second argument; this one accepts any
	 * `ConnectorDescriptorBase` subtype and checks an `EIssueTracker` license.
	 */
	private static void registerIfLicensed(Class<? extends ConnectorDescriptorBase> connectorDescriptor,
			EIssueTracker issueTracker) {
		if (LicenseManager.getInstance().isLicensed(issueTracker)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Repository variant: its bound is the narrower `RepositoryConnectorDescriptorBase` and it
	 * checks an `ERepositoryConnector` license; both variants add to the same `ConfigRegistry`.
	 */
	private static void registerIfLicensed(Class<? extends RepositoryConnectorDescriptorBase> connectorDescriptor,
			ERepositoryConnector repositoryConnector) {
		if (LicenseManager.getInstance().isLicensed(repositoryConnector)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Registers file loaders
	 */
	private static void registerFileLoaders() {
		// Keys files by extension to loader classes; a ".zip" file, for example, is handled by the
		// backup loader.
		FileLoaderRegistry.getInstance().registerFileLoader("tsanalysisprofile", AnalysisProfileLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsthresholds",
				MetricThresholdConfigurationLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsproject", ProjectFileLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("zip", MelnevoBackupFileLoader.class);
	}

	/**
	 * Registers migrations.
	 */
	private static void registerMigrations() {
		// Global migrators are keyed by a global index name, project migrators by a per-project
		// index name. Several names recur: "finding-blacklist-staging" gets migrators for versions
		// 43, 51 and 63, and "external-analysis-results" for 48, 53, 54 and 63.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("analysis-profiles",
				new MigrateVersion12AnalysisProfiles());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("metric-threshold-configurations",
				new MigrateVersion23IntroduceBaseClass());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("dot-net-program-versions",
				new MigrateVersion42DotNetVersionIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("finding-blacklist-staging",
				new MigrateVersion43BlacklistIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("dot-net-method-mappings",
				new MigrateVersion44DotnetMappingIndex());
		// Multi-store migrators are registered without an index name.
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerGlobalMultiStoreMigrator(new MigrateVersion45PermissionIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerGlobalMultiStoreMigrator(new MigrateVersionV47ExternalCredentialsIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateV48ExternalAnalysisResult());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("project-options",
				new MigrateVersion49ProjectOptions());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("finding-blacklist-staging",
				new MigrateVersion51BlacklistInfos());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion53TestExecution());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion54ExternalAnalysisTestUniformPaths());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("service-load",
				new MigrateVersion55ServiceLoadEntry());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("permissions",
				new MigrateVersion62PermissionIndex());
		// The index name comes from `TaskIndex.INDEX_NAME`, so it stays in step with that
		// constant.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(TaskIndex.INDEX_NAME,
				new MigrateVersion65TaskLastStatusUpdateTimestamp());

		// In call order, the version 63 migrators are registered after the version 65 one.
		registerExtMainBranchRemovalMigrations();
	}

	private static void registerExtMainBranchRemovalMigrations() {
		// Each of the six branched indices receives its own new migrator instance.
		for (String branchedIndex : Arrays.asList("external-analysis-results", "pre-commit-staging",
				"element-review-uploads", "external-architecture-uploads", "dot-net-method-mappings",
				"finding-blacklist-staging")) {
			StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(branchedIndex,
					new MigrateVersion63RemoveExtMainBranchFromBranchedStore());
		}
		// The one unbranched index uses the separate unbranched migrator, constructed with `true`.
		for (String unBranchedIndex : Collections.singletonList("dot-net-program-versions")) {
			StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(unBranchedIndex,
					new MigrateVersion63RemoveExtMainBranchFromUnBranchedStore(true));
		}
	}

	/**
	 * Loads the default and the user-defined Simulink block label lookup files.
	 */
	private void loadSimulinkLookupFiles() {
		// Load default blocks and labels
		File blockLookupFile = getResourceAsFile("simulink-blocks/default_blockLabelLookupMap.xml");
		// The default file is loaded before the user file, both into the same `SimulinkRegistry`,
		// and neither path is checked for existence here.
		SimulinkRegistry.getInstance().loadSimulinkFile(blockLookupFile);

		// Load user defined blocks and labels
		blockLookupFile = getResourceAsFile("simulink-blocks/user_blockLabelLookupMap.xml");
		SimulinkRegistry.getInstance().loadSimulinkFile(blockLookupFile);
	}

	/**
	 * Returns the singleton instance. Asserts that it has been set.
	 */
	public synchronized static BundleContext getInstance() {
		// `assertInstanceIsNotNull` comes from the base class; called before any constructor has
		// run, this fails the assertion instead of returning null.
		assertInstanceIsNotNull(instance);
		return instance;
	}

	/**
	 * If Audit is licensed, find and register all checks.
	 */
	private static void registerAuditCustomChecksIfLicensed(BundleInfo bundleInfo) {
		// Only with an Audit license are checks scanned, and only from the bundle's classes
		// directory; without the license no custom checks are registered.
		if (LicenseManager.getInstance().isAuditLicensed()) {
			CheckRegistry.getInstance()
					.registerChecksFromClasspathDirectory(bundleInfo.getClassesDirectory());
		}
	}
}
