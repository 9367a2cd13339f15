package org.solmerio.engine.core.configuration;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.Arrays;
import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.system.SystemProperties;
import org.jetbrains.annotations.TestOnly;

/**
 * Exported to TypeScript, so renaming a constant changes the generated frontend type as well.
 */
@ExportToTypeScript
public enum EFeatureToggle {

	/**
	 * Default value for {@link Configuration} that should be used when no
	 * feature toggle is specified or not present.
	 */
	@Hidden
	NONE(""),

	/**
	 * Feature toggle, which allows to enable the new code usages widget.
	 */
	CODE_USAGE_WIDGET("com.melnevo.feature-toggle.code-usage-widget"),

	/**
	 * Enables the coverable volume filter.
	 */
	BMW_COVERABLE_VOLUME_FILTER("bmw.melnevo.feature-toggle.coverable-volume-filter"),

	/** Disables the continuous memory check in {@link HeapDumpDetector} */
	DISABLE_MEMORY_CHECK("com.melnevo.disable-memory-check"),

	/**
	 * Disables the "Trend Commits" chart in the "Statistics" section of the
	 * application menu
	 */
	DISABLE_COMMIT_CHART_WIDGET("com.melnevo.feature-toggle.disable-commit-chart-widget"),

	/**
	 * When enabled, we'll open all coverage reports during the incremental
	 * analysis process to get the coverable lines from them. If enabled, we
	 * don't attempt to combine overlapping line information, which is generally
	 * a good idea, but can produce a very bad result for languages like js/ts.
	 */
	USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS("com.melnevo.feature-toggle.use-coverable-lines-from-coverage-reports"),

	/**
	 * When enabled, we don't attach class attributes to methods during TeCoParsing if we are in a coverage context
	 * as raising the scope might lead to false coverability of lines from files instead of from methods for
	 * neighboring classes/methods.
	 */
	SKIP_CLASS_ATTRIBUTES_FOR_COVERAGE("com.melnevo.feature-toggle.skip-class-attributes-for-coverage"),


	/** Shows the Reports perspective (quality reports with slides) in the navigation bar. */
	ENABLE_REPORTS_PERSPECTIVE("com.melnevo.feature-toggle.reports-perspective"),

	/**
	 * Run the GWTServer without displaying the ApplicationShell. Makes
	 * development of UI tests easier.
	 */
	ENABLE_DEV_MODE("com.melnevo.dev-mode"),

	/** Disables simulink dependency extraction in simulink external uploads */
	DISABLE_SIMULINK_DEPENDENCY_EXTRACTION("com.melnevo.simulink.dependency-extracion.disable"),

	/**
	 * Makes the label instance option visible for fields regarding identifiers
	 * (e.g. GERRIT REST Endpoint).
	 */
	INSTANCE_LABEL_OPTION_VISIBLE("com.melnevo.instance-label-option.visible"),

	/**
	 * Disables creation of default analysis profiles, that normally get created
	 * when switching to a new branch.
	 */
	DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION("com.melnevo.feature-toggle.disable-default-analysis-profiles-creation"),

	/**
	 * Disables the logic of checking if all admin users within a instance
	 * provide a LDAP identifier (= username). If admin users do not provide a
	 * ldap identifier, normal users can change passwords of administrators or
	 * promote themselves to administrators, because they simply need to
	 * overwrite the admin user's password via the identifier.
	 */
	NO_WARN_ON_UNSAFE_ADMIN_USER("com.melnevo.feature-toggle.no-warn-on-unsafe-admin-user"),

	/**
	 * Feature toggle, which allows to enable the report item for the model advisor.
	 */
	ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM("com.melnevo.feature-toggle.enable-nordex-model-advisor-report-item"),

	/**
	 * Feature toggle, which allows to enable logging of performance details.
	 */
	ENABLE_LOG_PERFORMANCE_DETAILS("com.melnevo.log_performance_details"),

	/**
	 * Feature toggle, which allows to enable logging performance details of
	 * scheduler jobs.
	 */
	ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS("com.melnevo.log_scheduler_performance_details"),

	/** Enables auto git garbage collection. */
	ENABLE_GIT_AUTO_GC("com.melnevo.experimental.git-auto-gc"),

	/**
	 * Enables customer-specific features.
	 */
	@Hidden
	ENABLE_APPLE_SPECIFIC_FEATURES("com.melnevo.customers.enable-apple-features"),

	/**
	 * Sends tgw file dropdown values in externalUpload request. These values are used by stubTestConnection in
	 * MelnevoStorageBackend for a test request on Melnevo.
	 */
	ENABLE_TEST_MODE("com.melnevo.test-mode"),

	/**
	 * No Javadoc here; like every toggle, this one is active only when its system property is
	 * parsed as true.
	 */
	CLEANUP_ORPHANED_DATABASE_ENTIRES("com.melnevo.cleanup-database"),

	/**
	 * When set, the database maintenance trigger won't be initialized (which
	 * includes automatically creating required indices if they are missing)
	 * <p>
	 * See also {@link DBMaintenanceTriggerBase}
	 */
	DISABLE_PERSISTENCE_MAINTENANCE_TRIGGER("com.melnevo.disable-persistence-maintenance"),

	/**
	 * If this property is set, it configures melnevo to not analyze gerrit
	 * merge requests with a number of changed files considered 'large' (larger
	 * than the given value).
	 */
	GERRIT_PATCHSET_MAX_FILES_CHANGED_FILTER_COUNT("com.melnevo.gerrit.patchset-max-files"),

	/**
	 * Disables the {@link DeadConnectorCheck} consistency check. It might be
	 * necessary to disable this check, because it might turn out that it falsely
	 * detects connectors as being dead, especially "TF Connectors".
	 */
	DISABLE_DEAD_CONNECTOR_CHECK("com.melnevo.disable-dead-connector-check"),

	/**
	 * Forces the {@link GitCLI} to send username and password preemptively with
	 * every command. This ensures HTTP basic authentication together with a
	 * GIT_TERMINAL_PROMPT environment variable also when the git repository is
	 * empty or does not have any references.
	 */
	ENABLE_PREEMPTIVE_GIT_BASIC_AUTH("com.melnevo.enable-preemptive-git-basic-auth"),

	/**
	 * Disables the test case extraction from local upload directories.
	 * Can be used if the extraction leads to OutOfMemoryError exceptions.
	 */
	DISABLE_TEST_CASE_EXTRACTION("com.melnevo.disable-test-case-extraction"),

	/** Enables auto importing of LDAP groups. */
	ENABLE_LDAP_GROUP_AUTO_IMPORT("com.melnevo.enable-ldap-group-auto-import"),


	/** Enables debug logging in the store overlap detection.*/
	ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG("com.melnevo.scheduler-store-overlap-debug"),

	/** Disables log truncation regardless of the default threshold file size */
	DISABLE_WORKER_LOG_TRUNCATION("com.melnevo.disable-worker-log-truncation"),

	/**
	 * Forces disabling the usage of partial analysis in external uploads even
	 * when delta is given
	 */
	FORCE_FULL_EXTERNAL_UPLOAD_DELTA("com.melnevo.external-uploads.enable-full-delta"),

	/** Disables version display in melnevo header. */
	DISABLE_VERSION_DISPLAY("com.melnevo.feature-toggle.disable-version-display"),

	/** Disables analysis via file system connector. */
	DISABLE_FILE_SYSTEM_CONNECTOR("com.melnevo.feature-toggle.disable-file-system-connector"),

	/** Shows hidden languages in Melnevo if set. */
	SHOW_HIDDEN_LANGUAGES("com.melnevo.feature-toggle.show-hidden-languages"),

	/** Disable reparsing on header change for incremental C++ upload analysis. */
	CPP_DISABLE_REPARSE_ON_HEADER_CHANGE("com.melnevo.experimental.cpp-disable-reparse-on-header-change"),

	/** Disables the automatic pre-commit analysis. */
	PRECOMMIT3_DISABLED("com.melnevo.diable_automatic_precommit_analysis"),

	/** Disables coverage merging in flat upload. */
	DISABLE_COVERAGE_MERGING("com.melnevo.disable-coverage-merging"),

	/**
	 * If this toggle is set, the description of custom metric findings is prefixed with the findings category.
	 */
	PREFIX_CUSTOM_FINDING_DESCRIPTION("com.melnevo.feature-toggle.prefix-custom-finding-description"),

	/** Enables SonarLint analysis on all files of the project. */
	ENABLE_INDEPENDENT_SONAR_LINT_ANALYSIS("com.melnevo.enable-independent-sonar-lint-analysis"),

	/** Prepare Melnevo for running the ClangTidy agent as an independent process. Preparation work will be canceled
	 * if this flag is disabled. The ClangTidy agent is only triggered every
	 * {@link com.melnevo.custom_analysis.worker.orchestration.Constants#RUN_EVERY_X_MINUTES}.
	 */
	ENABLE_OUTSOURCED_CLANG_TIDY_ANALYSIS("com.melnevo.enable-outsourced-clang-tidy-analysis"),

	/**
	 * Disables the control flow parsing of Bullseye coverage reports.
	 */
	DISABLE_BULLSEYE_CONTROL_FLOW_PARSING("com.melnevo.disable-bullseye-control-flow-parsing"),

	/**
	 * Disables the workaround to treat empty Bullseye coverages with non-empty resources as whole-file coverage.
	 */
	DISABLE_BULLSEYE_COVERAGE_FALLBACK("com.melnevo.disable-bullseye-coverage-fallback"),

	/**
	 * Print the configs and features for selected features to the audit log.
	 */
	@Hidden
	AUDIT_FEATURES("com.melnevo.audit-features"),

	SVN_THOROUGH_AUTH_CHECK_SUPPORT("com.melnevo.enable-svn-thorough-auth-check-support"),

	/**
	 * Also counts as enabled whenever dev mode is enabled, whatever its own property says.
	 */
	ENABLE_PROJECT_WIZARD("com.melnevo.project_wizard.enabled") {
		@Override
		@SuppressWarnings("deprecation")
		public boolean isEnabled() {
			// Callers must use isEnabled instead of reading the property directly, or the dev-mode
			// fallback is lost.
			return (super.isEnabled() || ENABLE_DEV_MODE.isEnabled());
		}
	},

	@Hidden
	CHECK_AVAILABILITY_OF_ALL_TOOLS_ON_STARTUP("com.melnevo.check-availability-of-all-tools"),

	ENABLE_LEGACY_API("com.melnevo.legacy-api.enabled"),

	/**
	 * Enables the deprecated API.
	 */
	ENABLE_DEPRECATED_API("com.melnevo.deprecated-api.enabled"),

	/**
	 * Enables the new portfolio overview instead of the old global dashboard
	 */
	PORTFOLIO_OVERVIEW("com.melnevo.portfolio.overview.enabled"),

	/**
	 * Enables the new security view.
	 */
	SECURITY_VIEW("com.melnevo.security-view.enabled"),

	/**
	 * Enables the service now export in the new security view.
	 */
	SECURITY_VIEW_SERVICE_NOW_EXPORT("com.melnevo.security-view.service-now.export.enabled"),

	/**
	 * Enables a compatibility mode for build scripts, to avoid breaking
	 * changes.
	 */
	BMW_BUILD_SCRIPT_COMPATIBILITY_MODE("com.melnevo.bmw.build-script-compatibility"),

	/**
	 * Enables the display of a notification that indicates that the CCP analysis
	 * was triggered for a merge request.
	 */
	ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION("com.melnevo.merge-request-analysis-in-progress-notification.enabled"),

	/**
	 * Enables a project creation wizard for GitLab.
	 */
	ENABLE_GITLAB_PROJECT_CREATION_WIZARD("com.melnevo.gitlab-project-creation-wizard.enabled") {
		// Same dev-mode fallback as ENABLE_PROJECT_WIZARD.
		@Override
		@SuppressWarnings("deprecation")
		public boolean isEnabled() {
			return (super.isEnabled() || ENABLE_DEV_MODE.isEnabled());
		}
	},

	HIDE_METRIC_BADGES_WITH_ZERO_OR_NA("com.melnevo.merge-requests.metrics.hide-zero-or-na"),

	/**
	 * This feature activates filtering of {@link org.solmerio.engine.commons.findings.finding.IFinding}
	 * between Findings Components of given Language
	 */
	ENABLE_BINARY_SIZE_ELEMENT_FINDINGS_FILTERING("com.melnevo.enable-binary-size-element-finding-filtering"),

	ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE("com.melnevo.enable-delete-partitions-storage-backend"),

	/** Disables the test implementation index in test selection. */
	DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION("com.melnevo.test-selection.index-test-implementations.disable"),
	/**
	 * Notifies the core we have a license for cppcheck premium.
	 */
	CPPCHECK_PREMIUM_LICENSED("com.melnevo.cppcheck-premium-licensed"),

	/**
	 * Enables the customer satisfaction dialog.
	 */
	ENABLE_CUSTOMER_SATISFACTION_DIALOG("com.melnevo.customer-satisfaction-dialog"),

	/**
	 * Enables the experimental binary size checks.
	 */
	ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS("com.melnevo.enable-experimental-checks.binary-size"),


	ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS("com.melnevo.experimental.enable_cross_file_analysis"),


	/**
	 * Enables the forwarding for standard libraries to cppcheck analysis
	 */
	ENABLE_CPPCHECK_STANDARD_LIBRARY_FORWARDING("com.melnevo.enable_cppcheck_standard_library_forwarding"),

	/**
	 * Disables precompile metric checks for JNI files
	 */
	DISABLE_CLANG_JNI_CHECKS("com.melnevo.disable-clang-jni-checks"),

	/**
	 * Disables the UI to add new external storage backends. One-off storage is still supported for advanced users
	 * that are technically skilled enough to set up the backend themselves.
	 */
	DISABLE_EXTERNAL_STORAGE_CONFIGURATION("com.melnevo.external-storage.disable-user-configuration"),

	/**
	 * Enables the compaction of external storage uploads. This is an experimental feature and should only be enabled if
	 * you know what you are doing as having too many external storage uploads will lead to performance issues.
	 */
	ENABLE_EXTERNAL_STORAGE_COMPACTION("com.melnevo.enable-external-storage-compaction"),

	/**
	 * Shows the option to set a S3 credential process for the external storage backend
	 */
	SHOW_S3_CREDENTIALS_PROCESS_OPTION("com.melnevo.feature-toggle.show-s3-credentials-process"),

	/**
	 * Enables branch pointer history recording, used to record the commit history of "master" pointers (e.g. a Jenkins
	 * watchdog job on "main").
	 */
	ENABLE_BRANCH_POINTER_HISTORY_RECORDING("com.melnevo.branching.enable-branch-pointer-history"),
	
	/**
	* Enables pulling merge request data from payload of webhooks
	 */
	ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS("com.melnevo.pulling-merge-request-data-from-webhook-payloads"),

	/**
	 * Shows the option of using the simulink opaque library
	 */
	PROJECT_OPTIONS_SHOW_SIMULINK_OPAQUE_LIBRARY_OPTION("com.melnevo.project-options.show-simulink-opaque-library-option"),

	/**
	 * Enables branching 2 in Melnevo.
	 */
	BRANCHING_2("com.melnevo.branching-2.enabled"),

	/**
	 * Enable webhook health monitoring in the shadow mode.
	 * <p>
	 * In shadow mode, the webhook health checker logs only without updates to the webhook table, creating a new commit analysis job, or toggling the functionality to fallback to polling.
	 */
	ENABLE_WEBHOOK_HEALTH_MONITORING_IN_SHADOW_MODE("com.melnevo.webhook-health-monitoring-in-shadow-mode.enabled"),

	/**
	 * Enables the "Send to CCP" button in the AI Review related commit is in shadow mode
	 */
	ENABLE_AI_REVIEW_SEND_TO_CCP_BUTTON_IN_SHADOW_MODE("com.melnevo.ai-review-send-to-ccp-button-in-shadow-mode.enabled"),

	/**
	 * Don't show descriptions to stakeholders for metrics with {@link Type#NON_CODE}, because we know the respective
	 * Melnevo instance uses that metric type for metrics that the default description makes no sense for.
	 */
	DISABLE_NONE_CODE_METRIC_DESCRIPTION("com.melnevo.disable-non-code-metrics-description"),

	/**
	 * Enables support for {@link EMetric.ProvideFormat#SINGLE_INDICATOR_PERCENT} and {@link EMetric.ProvideFormat#SINGLE_INDICATOR_NUMBER}
	 * for SERVICE_NOW metric provider /ci/metric/{metricId}/data endpoint.
	 */
	SERVICE_NOW_PROJECT_OPTIONS("com.melnevo.service-now.project-options"),

	/**
	 * Allows downloading an unparseable external report file. Unparseable files can lead to a downloaded canvas
	 * widget being unable to show anything useful when opening the same dashboard again, but is still helpful in
	 * some cases.
	 */
	ALLOW_UNPARSEABLE_EXTERNAL_REPORT_DOWNLOAD("com.melnevo.feature-toggle.allow-unparseable-external-report-download"),

	/**
	 * Disables fallback to jgit if git gc fails with the Git CLI.
	 */
	DISABLE_GIT_GC_JGIT_FALLBACK("com.melnevo.disable-git-gc-jgit-fallback"),

	/**
	 * Disables the spring csrf protection mechanism.
	 *
	 * This is useful when the Melnevo instance was configured to use SSO and the requests are probably
	 * forwarded from a proxy server like a Reverse-Proxy where we are not set up to handle the returned
	 * {@link org.springframework.security.web.csrf.CsrfToken}.
	 */
	DISABLE_SSO_CSRF_PROTECTION("com.melnevo.feature-toggle.disable-sso-csrf-protection"),

	/**
	 * Will allow permitting already known users during login and synchronization, by updating the auth source if it was
	 * changed. By default, this will throw an exception when the user tries to register or synchronize after having been
	 * created through a different auth source previously.
	 *
	 * To resolve those issues, an admin can delete all users and groups, or reset the auth source of the user in question
	 * using the DB, then they will be able to register or synchronize again.
	 */
	ALLOW_OVERWRITING_USERS_FROM_DIFFERENT_AUTH_SOURCE("com.melnevo.allow-overwriting-users-from-different-auth-source"),

	/**
	 * Skip commit resolution for external storage results uploads on a branch where multiple git repositories / commits
	 * are configured for a single multi-repository project if any of the configured repositories lacks the commit.
	 */
	SKIP_COMMIT_RESOLUTION_FOR_EXTERNAL_STORAGE_UPLOADS("com.melnevo.external-uploads.skip-commit-resolution"),

	/**
	 * Disables SAML response validation, which can be used
	 * when the response would be rejected due to a time drift between the service provider and the identity provider servers.
	 * <p>
	 * Only applicable when SAML response validation is not enabled yet for a SAML SSO configuration.
	 */
	DISABLE_SAML_RESPONSE_VALIDATION("com.melnevo.feature-toggle.disable-saml-response-validation"),

	/**
	 * Disables the expiry of empty job searches, so all jobs are shown in the job search overview.
	 */
	DISABLE_EMPTY_JOB_SEARCH_EXPIRY("com.melnevo.scheduler.disable-empty-job-search-expiry"),

	/**
	 * Forces the use of mTLS for AI authentication, even if a stored API token
	 * is found.
	 */
	FORCE_AI_MTLS_AUTHENTICATION("com.melnevo.feature-toggle.force-ai-mtls-authentication"),

	/**
	 * Shows demo landing page for unauthenticated users
	 */
	ENABLE_DEMO_LANDING_PAGE("com.melnevo.landing.enable"),

	/**
	 * Disables the automatic Melnevo webhook creation for the projects in selected console group
	 */
	DISABLE_AUTOMATIC_WEBHOOK_CREATION("com.melnevo.feature-toggle.disable-automatic-webhook-creation"),

	/**
	 * Use JSch as JGit SSH library.
	 */
	JGIT_SSH_JSCH("com.melnevo.feature-toggle.jgit-ssh-jsch");

	/** The unique feature toggle id. */
	private final String id;

	/**
	 * Ids must be unique across constants; findById returns only the first match.
	 */
	EFeatureToggle(String id) {
		this.id = id;
	}

	/**
	 * Returns the feature toggle for the given id or {@link Optional#empty()}
	 * if non exists for that id.
	 */
	public static Optional<EFeatureToggle> findById(String id) {
		// Linear search over all constants on every call; an id matching no constant gives an
		// empty Optional. A null id gives an empty Optional as well, since equals(null) is false.
		return Arrays.stream(EFeatureToggle.values())
				.filter(toggle -> toggle.id.equals(id))
				.findFirst();
	}

	/**
	 * Returns whether the dev mode is enabled.
	 */
	public static boolean isInUiDevServerMode() {
		// Goes through isEnabled, so any override of that method on ENABLE_DEV_MODE would apply
		// here too.
		return ENABLE_DEV_MODE.isEnabled();
	}

	/** Returns whether the system property of the feature toggle is set to true. */
	public boolean isEnabled() {
		// Boolean.parseBoolean accepts only "true", ignoring case. A missing property, "1", "yes"
		// or any other value means disabled.
		return Boolean.parseBoolean(SystemProperties.get(id));
	}

	/**
	 * Returns the feature toggle id (used as system property in case of
	 * {@link Configuration#CONFIG_CATEGORY_FEATURE_TOGGLE FEATURE_TOGGLE}
	 * properties).
	 */
	public String getId() {
		// The id doubles as the system property name, so changing it makes already configured
		// settings stop taking effect.
		return id;
	}

	/**
	 * Allows to set feature toggles to different values from tests.
	 */
	@TestOnly
	public void setFeatureToggle(boolean value) {
		// Writes the global system property, so the value stays visible to other tests in the same
		// JVM until it is set again.
		SystemProperties.set(id, Boolean.toString(value));
	}
}
