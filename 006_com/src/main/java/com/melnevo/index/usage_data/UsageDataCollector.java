/*
 * Builds a JSON usage report for a server instance: collect creates a UsageData object from the
 * instance id, the license signature and the version, fills the optional sections chosen by a
 * UsageDataReportingOption, and serializes the result with a checksum inserted. Each section reads
 * global indexes or per-project indexes opened through storage systems, and a StorageException in
 * one section is logged and leaves only that section unset. Per-project data comes from a lazily
 * built cache of projects that are neither being deleted nor reanalyzed, so every section of one
 * collector sees the same project list. Developer counts make two passes over repository logs: the
 * first attaches commit author names as aliases to users found by e-mail, and the second resolves
 * the authors of code commits to display names per activity window.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.index.BundleContext;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;

import java.io.Serializable;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.system_info.JavaSystemInfoFragment;
import org.solmerio.engine.index.system_info.OperatingSystemInfoFragment;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Collects usage data about a Melnevo server instance */
public class UsageDataCollector {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used only to open a project storage system for each cached project.
	 */
	private final IndexLayer indexLayer;

	/**
	 * Read only by collect to obtain the instance id.
	 */
	private final ServerOptionIndex optionIndex;

	/**
	 * Opened once in the constructor and reused for every global index read, including building
	 * the project cache.
	 */
	private final GlobalStorageSystem globalStorageSystem;

	/**
	 * Null until the first listProjectsAndStorageSystems call, then filled once and never
	 * refreshed, so a collector keeps the project list it saw on first use. Create a new collector
	 * to pick up projects added or removed later.
	 */
	private PairList<ProjectInfo, ProjectStorageSystem> projectsAndStorageSystemsCache;

	/**
	 * Shared by the alias pass and the author-resolution pass of the committer count. Both passes
	 * go through this one instance.
	 */
	private final UserAliasLookup userAliasLookup;

	/**
	 * Compared against the commit author name by exact string equality; commits whose author
	 * matches are ignored when counting developers.
	 */
	private static final Set<String> SAP_TECHNICAL_USERS = Set.of("ABAP Importer", "DDIC", "SAP*");

	/** Constructor taking the index layer */
	public UsageDataCollector(IndexLayer indexLayer) throws StorageException {
		// The global storage system must be opened before the option index and the alias lookup,
		// because both are created from it. A StorageException from any of the three opens fails
		// construction.
		this.indexLayer = indexLayer;
		globalStorageSystem = indexLayer.openGlobalStorageSystem();
		optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
	}

	/** Counts users whose last activity is within the given amount of time from now. */
	public static UserActivity calculateActiveUsers(String since, TemporalAmount duration,
											  List<Long> lastActivityTimestamps) {
		// Wraps the count from the overload below together with the caller's label, without
		// interpreting the label.
		return new UserActivity(since, calculateActiveUsers(duration, lastActivityTimestamps));
	}

	/** Counts users whose last activity is within the given amount of time from now. */
	public static int calculateActiveUsers(TemporalAmount duration,
										   List<Long> lastActivityTimestamps) {
		// The cutoff is now minus the amount, in epoch milliseconds. For example, with one day and
		// now at 1,000,000,000 ms, the threshold is 913,600,000.
		long threshold = DateTimeUtils.zonedNow().minus(duration).toInstant().toEpochMilli();
		// The comparison is strict, so a timestamp exactly at the threshold is not counted. An
		// empty list gives 0, and the long count is narrowed to int.
		return (int) lastActivityTimestamps.stream().mapToLong(Long::longValue).filter(x -> x > threshold).count();
	}

	/**
	 * Collects the usage data
	 *
	 * @return the json string
	 * @throws StorageException
	 */
	public String collect(UsageDataReportingOption option) throws StorageException {
		String instanceId = InstanceIdOption.getId(optionIndex);
		// A missing instance id fails here, before any data is gathered.
		CCSMAssert.isNotNull(instanceId);

		License license = LicenseManager.getInstance().getLicense();
		// Stays null when no license is installed, so the report is still produced, just without a
		// license id.
		String licenseId = null;
		if (license != null) {
			licenseId = license.getSignatureString();
		}

		String version = BundleContext.getInstance().getMelnevoVersionDetails();
		UsageData usageInfo = new UsageData(instanceId, licenseId, version);

		// Optional sections are added before serialization, so the checksum covers them.
		addDetailsIfConfigured(usageInfo, option);

		// The checksum is inserted into the finished JSON string, so nothing may change the text
		// after this call.
		return InstanceInformationCollectionUtils.insertCheckSum(JsonUtils.serializeToJSON(usageInfo));
	}

	/**
	 * Each section is gated by its own flag and fails on its own. A StorageException in one
	 * section leaves only that setter uncalled, and the other sections still run in the order
	 * below.
	 */
	private void addDetailsIfConfigured(UsageData usageInfo, UsageDataReportingOption option) {

		addOptionalData(option.includeUsers, "user count info", () ->
		{
			// If the user count throws, setDevelopers is never reached, so neither user nor
			// developer counts are set. If only the developer count throws, the user counts stay
			// set.
			usageInfo.setUsers(collectUserCountInfo());
			usageInfo.setDevelopers(collectDeveloperCountInfo());
		});

		addOptionalData(option.includeSystem, "system information",
				() -> usageInfo.setSystemInformation(collectSystemInformation()));

		addOptionalData(option.includeUserAgents, "user agent information",
				() -> usageInfo.setUserAgentInformation(collectUserAgentInformation()));

		addOptionalData(option.includeSapVersions, "SAP version information",
				() -> usageInfo.setSapVersions(collectSapVersions()));

		addOptionalData(option.includeProjects, "project configuration info",
				() -> usageInfo.setProjects(collectProjectConfigurationInfo()));

		addOptionalData(option.includeFeatures, "feature usage info",
				() -> usageInfo.setFeatures(collectFeatureUsageInfo()));

		addOptionalData(option.includeErrors, "error info",
				() -> usageInfo.setErrors(collectErrorInfo()));
	}

	/**
	 * Catches only StorageException. Runtime exceptions from a section propagate out of collect
	 * and abort the whole report.
	 */
	private static void addOptionalData(boolean include, String description,
										RunnableWithException<StorageException> dataAddRunnable) {
		if (!include) {
			return;
		}

		try {
			dataAddRunnable.run();
		} catch (StorageException e) {
			LOGGER.error("Could not collect " + description + "! Skipping this part.", e);
		}
	}

	/**
	 * Who logs in to Melnevo and looks at it is captured by {@link UserLastActivityIndex}.
	 */
	private UserCounts collectUserCountInfo() throws StorageException {
		// Each index entry pairs a user with a last-activity timestamp, and only the timestamps
		// (the second elements) are used.
		UserLastActivityIndex lastActivityIndex = globalStorageSystem.openGlobalIndex(UserLastActivityIndex.class);
		List<Long> lastActivityTimestamps = lastActivityIndex.getAllEntries().extractSecondList();

		// The same timestamp list is counted against five growing windows, each measured from its
		// own now. A user active in the last day is therefore also counted in every longer window.
		int lastDay = calculateActiveUsers(Period.ofDays(1), lastActivityTimestamps);
		int lastWeek = calculateActiveUsers(DurationUtils.ONE_WEEK, lastActivityTimestamps);
		int lastMonth = calculateActiveUsers(DurationUtils.ONE_MONTH, lastActivityTimestamps);
		int lastQuarter = calculateActiveUsers(Period.ofMonths(3), lastActivityTimestamps);
		int lastYear = calculateActiveUsers(DurationUtils.ONE_YEAR, lastActivityTimestamps);
		return new UserCounts(lastDay, lastWeek, lastMonth, lastQuarter, lastYear);
	}

	/** Counts committers. Committers are identified by display name found in repository commit data. */
	private Map<EUserActivityPeriods, Set<CommitterDisplayName>> collectCommitterCountInfoByPeriod(
			Set<String> projectIdsToInclude) throws StorageException {
		// One set per window. Merging into sets deduplicates committers seen in several projects
		// only when their CommitterDisplayName values are equal.
		Set<CommitterDisplayName> lastDayAuthors = new HashSet<>();
		Set<CommitterDisplayName> lastWeekAuthors = new HashSet<>();
		Set<CommitterDisplayName> lastMonthAuthors = new HashSet<>();
		Set<CommitterDisplayName> lastQuarterAuthors = new HashSet<>();
		Set<CommitterDisplayName> lastYearAuthors = new HashSet<>();

		// first collect all user aliases to recognize users, regardless of usernames
		listProjectsAndStorageSystems(projectIdsToInclude).forEach((projectInfo, storageSystem) -> {
			try {
				RepositoryLogIndex logIndex = storageSystem.openProjectIndex(RepositoryLogIndex.class, null);
				ZonedDateTime now = DateTimeUtils.zonedNow();
				// Aliases are gathered over the last year, the widest window used in the second
				// pass.
				updateUserAlias(logIndex, now.minusYears(1).toInstant().toEpochMilli());
			} catch (StorageException e) {
				// A failing project is logged and skipped in this pass only; the second pass tries
				// it again.
				LOGGER.error("Could not determine developer count for project " + projectInfo.getInternalId()
						+ ". Skipping!", e);
			}
		});
		// now collect the authors of non-empty commits by associating the commit's alias with the found users
		listProjectsAndStorageSystems(projectIdsToInclude).forEach((projectInfo, storageSystem) -> {
			try {
				RepositoryLogIndex logIndex = storageSystem.openProjectIndex(RepositoryLogIndex.class, null);
				// now is taken per project, so the windows shift slightly from one project to the
				// next.
				ZonedDateTime now = DateTimeUtils.zonedNow();
				// Each window reads the log from its start time to Long.MAX_VALUE, so longer
				// windows include every commit of the shorter ones.
				lastDayAuthors.addAll(collectAuthors(logIndex, now.minusDays(1).toInstant().toEpochMilli()));
				lastWeekAuthors.addAll(collectAuthors(logIndex, now.minusDays(7).toInstant().toEpochMilli()));
				lastMonthAuthors.addAll(collectAuthors(logIndex, now.minusMonths(1).toInstant().toEpochMilli()));
				lastQuarterAuthors.addAll(collectAuthors(logIndex, now.minusMonths(3).toInstant().toEpochMilli()));
				lastYearAuthors.addAll(collectAuthors(logIndex, now.minusYears(1).toInstant().toEpochMilli()));
			} catch (StorageException e) {
				LOGGER.error("Could not determine developer count for project " + projectInfo.getInternalId()
						+ ". Skipping!", e);
			}
		});

		// All five keys are always present, possibly with empty sets, so callers can read any
		// period without a null check.
		Map<EUserActivityPeriods, Set<CommitterDisplayName>> committersByPeriod = new HashMap<>();
		committersByPeriod.put(EUserActivityPeriods.LAST_DAY, lastDayAuthors);
		committersByPeriod.put(EUserActivityPeriods.LAST_WEEK, lastWeekAuthors);
		committersByPeriod.put(EUserActivityPeriods.LAST_MONTH, lastMonthAuthors);
		committersByPeriod.put(EUserActivityPeriods.LAST_QUARTER, lastQuarterAuthors);
		committersByPeriod.put(EUserActivityPeriods.LAST_YEAR, lastYearAuthors);
		return committersByPeriod;
	}

	/**
	 * Looks for commits by non-technical users and adds their author names as aliases to the users resolved by
	 * e-mail.
	 */
	private void updateUserAlias(RepositoryLogIndex index, long time) throws StorageException {
		// Only code commits that are not empty are considered; the Melnevo importer and the SAP
		// technical accounts are excluded so that they are not counted as developers.
		index.getEntries(time, Long.MAX_VALUE).stream().filter(UsageDataCollector::isNonEmptyCodeCommit)
				.map(logEntry -> new Pair<>(logEntry.getAuthor(), logEntry.getEmail()))
				.filter(authorAndEmail -> !authorAndEmail.getFirst().equals("Melnevo import")
						&& !SAP_TECHNICAL_USERS.contains(authorAndEmail.getFirst()))
				.forEach(this::addAliasFromEmail);
	}

	/**
	 * Resolves the user by the commit e-mail and adds the author name as an alias only when it
	 * differs from the username. If no user has that e-mail, nothing is changed.
	 */
	private Pair<String, String> addAliasFromEmail(Pair<String, String> authorAndEmail) {
		User user = userAliasLookup.resolveAliasToUser(authorAndEmail.getSecond());
		if (user != null && !user.getUsername().equals(authorAndEmail.getFirst())) {
			user.addAliases(authorAndEmail.getFirst());
		}
		return authorAndEmail;
	}

	/** Returns a set of usernames of all authors that commit since the given time. */
	private Set<CommitterDisplayName> collectAuthors(RepositoryLogIndex index, long time) throws StorageException {
		// Author and e-mail pairs are deduplicated first, so each distinct pair is resolved to a
		// user once, however many commits it has.
		Set<Pair<String, String>> collect = index.getEntries(time, Long.MAX_VALUE).stream()
				.filter(UsageDataCollector::isNonEmptyCodeCommit)
				.map(logEntry -> new Pair<>(logEntry.getAuthor(), logEntry.getEmail()))
				.filter(authorAndEmail -> !authorAndEmail.getFirst().equals("Melnevo import")
						&& !SAP_TECHNICAL_USERS.contains(authorAndEmail.getFirst()))
				.collect(Collectors.toSet());
		// Two distinct pairs that resolve to the same user collapse into one element here only if
		// the resulting CommitterDisplayName values are equal.
		return collect.stream().map(this::findUserByAuthorAndEmail).collect(Collectors.toSet());
	}

	/**
	 * Prefers a user matched by e-mail and returns that user's username, full name and aliases.
	 * Otherwise it falls back to resolving the author name.
	 */
	private CommitterDisplayName findUserByAuthorAndEmail(Pair<String, String> authorAndEmail) {
		User user = userAliasLookup.resolveAliasToUser(authorAndEmail.getSecond());
		if (user != null) {
			return new CommitterDisplayName(user.getUsername(), user.getFullName(), user.getAliases());
		}
		return userAliasLookup.resolveUsernameToCommitter(authorAndEmail.getFirst());
	}

	/** We do not count artificial merge commits as committers. */
	private static boolean isNonEmptyCodeCommit(RepositoryLogEntryAggregate entry) {
		// An entry with null commit types is treated as not a code commit, so it is never counted.
		return !entry.isEmpty() && entry.getCommitTypes() != null
				&& entry.getCommitTypes().contains(ECommitType.CODE_COMMIT);
	}

	/** All user activity counts refer to the developers that can be found in repository log. */
	public UserCounts collectDeveloperCountInfo() throws StorageException {
		// An empty set means no project filter, so every cached project is considered.
		return collectDeveloperCountInfo(CollectionUtils.emptySet());
	}

	/**
	 * See {@link #collectDeveloperCountInfo()}. If projectIds is not empty, the result only considers those
	 * projects.
	 */
	private UserCounts collectDeveloperCountInfo(Set<String> projectIds) throws StorageException {
		// The counts are the sizes of the per-period committer sets. For example, two committers
		// found in the last week give a LAST_WEEK count of 2.
		Map<EUserActivityPeriods, Set<CommitterDisplayName>> info = collectCommitterCountInfoByPeriod(projectIds);
		return new UserCounts(info.get(EUserActivityPeriods.LAST_DAY).size(),
				info.get(EUserActivityPeriods.LAST_WEEK).size(), info.get(EUserActivityPeriods.LAST_MONTH).size(),
				info.get(EUserActivityPeriods.LAST_QUARTER).size(), info.get(EUserActivityPeriods.LAST_YEAR).size());
	}

	/** See {@link #collectDeveloperCountInfo()}. Collect names of developers */
	public List<CommitterDisplayName> getLastQuarterCommitterNames() throws StorageException {
		// An empty set selects all cached projects.
		return getLastQuarterCommitterNames(CollectionUtils.emptySet());
	}

	/** See {@link #collectDeveloperCountInfo()}. Collect names of developers in given projects */
	public List<CommitterDisplayName> getLastQuarterCommitterNames(Set<String> forProjectIds) throws StorageException {
		// All five periods are computed even though only the quarter is returned.
		Map<EUserActivityPeriods, Set<CommitterDisplayName>> info = collectCommitterCountInfoByPeriod(forProjectIds);
		// The set is copied into a new list, so sorting does not touch the map's sets.
		List<CommitterDisplayName> developerNames = new ArrayList<>(info.get(EUserActivityPeriods.LAST_QUARTER));
		CollectionUtils.sort(developerNames);
		return developerNames;
	}

	/** Determines the Java version and operating system from the {@link SystemInfoIndex}. */
	private SystemInformation collectSystemInformation() throws StorageException {
		// Kept as "unknown" when no matching fragment exists. If several fragments of one kind
		// exist, the last one iterated wins.
		String javaVersion = "unknown";
		String operatingSystem = "unknown";

		SystemInfoIndex index = globalStorageSystem.openGlobalIndex(SystemInfoIndex.class);
		for (SystemInfoFragmentBase fragment : index.getAllValidFragments()) {
			if (fragment instanceof JavaSystemInfoFragment) {
				JavaSystemInfoFragment javaFragment = (JavaSystemInfoFragment) fragment;
				javaVersion = javaFragment.getJvmNameAndVersion();
			} else if (fragment instanceof OperatingSystemInfoFragment) {
				OperatingSystemInfoFragment osFragment = (OperatingSystemInfoFragment) fragment;
				operatingSystem = osFragment.getDescription();
			}
		}
		return new SystemInformation(javaVersion, operatingSystem);
	}

	/** Adds the used user agents and their use frequency to the instance data. */
	private Map<String, Integer> collectUserAgentInformation() throws StorageException {
		UserAgentsIndex userAgentsIndex = globalStorageSystem.openGlobalIndex(UserAgentsIndex.class);
		// Converts the frequency counter into a plain map from user agent to count for
		// serialization.
		return userAgentsIndex.getUserAgentFrequency().toMap();
	}

	/** Adds the ABAP and connector versions found in SAP projects. */
	private SapVersionCounts collectSapVersions() throws StorageException {
		SapVersionIndex sapVersionIndex = globalStorageSystem.openGlobalIndex(SapVersionIndex.class);
		// Both counters are taken from one global index read at call time.
		CounterSet<String> abapVersionFrequency = sapVersionIndex.getAbapVersionFrequency();
		CounterSet<String> connectorVersionFrequency = sapVersionIndex.getConnectorVersionFrequency();
		return new SapVersionCounts(abapVersionFrequency, connectorVersionFrequency);
	}

	private ProjectConfigurationOverview collectProjectConfigurationInfo() throws StorageException {
		// The project total is the number of cached projects, so projects being deleted or
		// reanalyzed are excluded. Projects whose configuration later fails to load are still
		// counted.
		ProjectConfigurationOverview projectConfigurationInfo = new ProjectConfigurationOverview(
				listProjectsAndStorageSystems().size());
		// Profile names are gathered in a set, so a profile shared by many projects is looked up
		// once.
		Set<String> usedAnalysisProfiles = new HashSet<>();

		listProjectsAndStorageSystems().forEach(
				(projectInfo, storageSystem) -> extractFromProjectConfiguration(projectInfo, storageSystem,
						projectConfigurationInfo, usedAnalysisProfiles));

		AnalysisProfileIndex analysisProfileIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
		for (AnalysisProfile analysisProfile : analysisProfileIndex.getValues(new ArrayList<>(usedAnalysisProfiles))) {
			// analysis profile may have been deleted
			if (analysisProfile != null) {
				projectConfigurationInfo.getLanguages().addAll(analysisProfile.getLanguages());
			}
		}

		return projectConfigurationInfo;
	}

	/**
	 * Adds to the shared result and the profile-name set in place. A project whose configuration
	 * cannot be read is logged and contributes nothing.
	 */
	private static void extractFromProjectConfiguration(ProjectInfo projectInfo,
														ProjectStorageSystem projectStorageSystem, ProjectConfigurationOverview projectConfigurationInfo,
														Set<String> usedAnalysisProfiles) {
		ProjectConfiguration projectConfiguration;
		try {
			MetaIndex index = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			projectConfiguration = index.getValue(ProjectConfiguration.class);
		} catch (StorageException e) {
			LOGGER.error("Could not determine project configuration of " + projectInfo.getInternalId() + ". Skipping!",
					e);
			return;
		}
		usedAnalysisProfiles.add(projectConfiguration.getAnalysisProfileName());
		// A connector's type string is compared with the readable names of both repository
		// connectors and issue trackers. A type is added to whichever list has a matching name.
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			for (ERepositoryConnector connector : ERepositoryConnector.values()) {
				if (connector.getReadableName().equals(connectorConfiguration.getType())) {
					projectConfigurationInfo.getRepositories().add(connector);
				}
			}
			for (EIssueTracker tracker : EIssueTracker.values()) {
				if (tracker.getReadableName().equals(connectorConfiguration.getType())) {
					projectConfigurationInfo.getIssueTrackers().add(tracker);
				}
			}
		}
	}

	/** Extracts several feature indexes. */
	private FeatureUsageCounts collectFeatureUsageInfo() throws StorageException {
		int architectures = 0;
		int issueQueries = 0;
		int projectsWithNonCodeMetrics = 0;
		int projectsWithTestResults = 0;
		int projectsWithTestCoverage = 0;

		// Steps for one project run in order inside one try. If a later step throws, values
		// already added for that project (for example its issue query count) remain in the totals.
		PairList<ProjectInfo, ProjectStorageSystem> projectsAndSystems = listProjectsAndStorageSystems();
		for (int i = 0; i < projectsAndSystems.size(); i++) {
			ProjectStorageSystem storageSystem = projectsAndSystems.getSecond(i);
			try {
				// Read first because the architecture, non-code metric and test-result checks read
				// the head of this default branch.
				String branchName = getDefaultBranchName(storageSystem);

				issueQueries += getIssueQueryCount(storageSystem);
				architectures += getArchitectureCount(storageSystem, branchName);
				if (hasNonCodeMetrics(storageSystem, branchName)) {
					projectsWithNonCodeMetrics++;
				}
				if (hasTestResults(storageSystem, branchName)) {
					projectsWithTestResults++;
				}
				// Coverage is read from a non-branch-specific index, unlike the two checks above.
				if (hasTestCoverage(storageSystem)) {
					projectsWithTestCoverage++;
				}
			} catch (StorageException e) {
				LOGGER.error("Failed to extract project information for project "
								+ projectsAndSystems.getFirst(i).getInternalId() + "! Skipping.",
						e);
			}
		}

		return new FeatureUsageCounts(architectures, issueQueries, projectsWithNonCodeMetrics, projectsWithTestResults,
				projectsWithTestCoverage);
	}

	private static int getArchitectureCount(ProjectStorageSystem storageSystem, String branchName)
			throws StorageException {
		// Counts the keys at the head of the given branch.
		return storageSystem.openProjectIndex(ArchitectureAssessmentIndex.class,
				HistoryAccessOption.readHead(branchName)).getAllKeys().size();
	}

	private static int getIssueQueryCount(ProjectStorageSystem storageSystem) throws StorageException {
		// Counts every stored issue query key, with no branch selection.
		return storageSystem.openProjectIndex(IssueQueryIndex.class, null).getAllKeys().size();
	}

	private static String getDefaultBranchName(ProjectStorageSystem storageSystem) throws StorageException {
		return storageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/**
	 * A project has non-code metrics if the root {@link ContainerInfo} of the process artifact directory index has
	 * children.
	 */
	private static boolean hasNonCodeMetrics(ProjectStorageSystem projectStorageSystem, String branchName)
			throws StorageException {
		return containerIndexNotEmpty(projectStorageSystem.openProjectIndex(
				ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, "process-dir",
				HistoryAccessOption.readHead(branchName)));
	}

	/**
	 * A project has test results if the root {@link ContainerInfo} of the test execution directory index has
	 * children.
	 */
	private static boolean hasTestResults(ProjectStorageSystem projectStorageSystem, String branchName)
			throws StorageException {
		return containerIndexNotEmpty(projectStorageSystem.openProjectIndex(
				TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE, "test-execution-dir",
				HistoryAccessOption.readHead(branchName)));
	}

	private static boolean containerIndexNotEmpty(ContainerIndex index) throws StorageException {
		// Looks up the root container. A missing root counts as empty, just like a root without
		// children.
		ContainerInfo rootValue = index.getValue("");
		return rootValue != null && rootValue.getChildren().size() > 0;
	}

	private static boolean hasTestCoverage(ProjectStorageSystem projectStorageSystem) throws StorageException {
		ExternalAnalysisPartitionIndex index = projectStorageSystem.openProjectIndex(
				ExternalAnalysisPartitionIndex.class, null);
		// True as soon as any coverage partition exists.
		return !index.getCoveragePartitions().isEmpty();
	}

	/** Determines information about errors */
	private ErrorStatistics collectErrorInfo() throws StorageException {
		// Each log index yields counts indexed by the ordinal of the log level, so the ERROR and
		// WARN entries are picked by ordinal.
		int[] globalWorkerLogFrequencies = globalStorageSystem.openGlobalIndex(WorkerLogIndex.class)
				.getLogLevelFrequencies();
		int workerLogErrors = globalWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		int workerLogWarnings = globalWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];
		int[] globalServiceLogFrequencies = globalStorageSystem.openGlobalIndex(ServiceLogIndex.class)
				.getLogLevelFrequencies();
		int serviceLogErrors = globalServiceLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		int serviceLogWarnings = globalServiceLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];
		int parseLogWarnings = 0;
		// Per-project worker and service log counts are added to the global ones, giving one total
		// per kind rather than separate global and project figures.
		PairList<ProjectInfo, ProjectStorageSystem> projectsAndSystems = listProjectsAndStorageSystems();
		for (int i = 0; i < projectsAndSystems.size(); i++) {
			ProjectStorageSystem storageSystem = projectsAndSystems.getSecond(i);
			try {
				int[] projectWorkerLogFrequencies = storageSystem
						.openProjectIndex(ProjectWorkerLogIndex.class, null).getLogLevelFrequencies();
				workerLogErrors += projectWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
				workerLogWarnings += projectWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

				int[] projectServiceLogFrequencies = storageSystem
						.openProjectIndex(ProjectServiceLogIndex.class, null).getLogLevelFrequencies();
				serviceLogErrors += projectServiceLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
				serviceLogWarnings += projectServiceLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

				// Every parse log entry of a project is counted as one parse warning.
				parseLogWarnings += storageSystem.openProjectIndex(ParseLogIndex.class, null).getNumberOfEntries();
			} catch (StorageException e) {
				// If one project index fails, that project's remaining indexes are skipped. Counts
				// already added from it stay in the totals.
				LOGGER.error("Failed to extract project information for project "
						+ projectsAndSystems.getFirst(i).getInternalId() + "! Skipping.", e);
			}
		}
		return new ErrorStatistics(workerLogErrors, workerLogWarnings, serviceLogErrors, serviceLogWarnings,
				parseLogWarnings);
	}

	/** Convenience method to get a pair list of all project informations and storage systems */
	private PairList<ProjectInfo, ProjectStorageSystem> listProjectsAndStorageSystems()
			throws StorageException {
		// Passes an empty filter, which returns the cache itself.
		return listProjectsAndStorageSystems(CollectionUtils.emptySet());
	}

	/**
	 * Convenience method to get a pair list of all project informations and storage systems, optionally limited to the
	 * projects with the given IDs.
	 */
	private PairList<ProjectInfo, ProjectStorageSystem> listProjectsAndStorageSystems(Set<String> projectIdsToInclude)
			throws StorageException {
		// Built on first use from the global project index. Each kept project gets its storage
		// system opened once, and that system is then reused by every section.
		if (projectsAndStorageSystemsCache == null) {
			projectsAndStorageSystemsCache = new PairList<>();
			ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
			for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
				if (!projectInfo.isDeletingOrReanalyzing()) {
					projectsAndStorageSystemsCache.add(projectInfo, indexLayer.openProjectStorageSystem(projectInfo));
				}
			}
		}
		// With no filter the cached list itself is returned. Callers share that instance and must
		// not modify it.
		if (projectIdsToInclude.isEmpty()) {
			return projectsAndStorageSystemsCache;
		}

		// Matches on the string form of the primary public id and returns a new list. Ids that
		// match no project are simply ignored.
		return projectsAndStorageSystemsCache.stream()
				.filter(projectAndStorage -> projectIdsToInclude
						.contains(projectAndStorage.getFirst().getPrimaryPublicId().toString()))
				.collect(PairList.toPairList());
	}

	/** Number of the active user at a given point in time. */
	@ExportToTypeScript
	public static class UserActivity implements Serializable {

		/**
		 * Serialization version for this value class.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Property names are shared by the field annotations and the JsonCreator parameters, so
		 * serialization and deserialization use the same keys.
		 */
		private static final String SINCE_PROPERTY = "since";
		private static final String COUNT_PROPERTY = "count";

		/** The date of the data point. */
		@JsonProperty(SINCE_PROPERTY)
		private final String since;

		/** The number of active users. */
		@JsonProperty(COUNT_PROPERTY)
		private final int count;

		/**
		 * Lets Jackson rebuild the immutable object from the since and count properties through
		 * this constructor.
		 */
		@JsonCreator
		public UserActivity(@JsonProperty(SINCE_PROPERTY) String since,
							@JsonProperty(COUNT_PROPERTY) int count) {
			this.since = since;
			this.count = count;
		}

		public String getSince() {
			return since;
		}

		public int getCount() {
			return count;
		}
	}
}
