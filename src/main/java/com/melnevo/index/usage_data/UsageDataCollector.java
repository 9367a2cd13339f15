package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.options.InstanceIdOption;

import java.time.Duration;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Collects the usage data of this instance that {@link UsageDataUploadTrigger} sends, as JSON: always the instance ID
 * and the version, and the parts selected in the {@link UsageDataReportingOption} (active users, number of projects,
 * system information). A part that cannot be read is left out and logged.
 */
public class UsageDataCollector {

	/** The provider of the storage systems. */
	private final IStorageSystemProvider storageSystemProvider;

	/** Logs the parts that cannot be collected. */
	private final ILogger logger;

	/** Constructor. */
	public UsageDataCollector(IStorageSystemProvider storageSystemProvider, ILogger logger) {
		this.storageSystemProvider = storageSystemProvider;
		this.logger = logger;
	}

	/** Collects the usage data selected in the option and returns them as JSON. */
	public String collect(UsageDataReportingOption option) throws StorageException {
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(storageSystemProvider);
		UsageData usageData = new UsageData(InstanceIdOption.getId(globalStorageSystem),
				EMelnevoVersion.CURRENT_VERSION.toString());

		if (option.includeUsers) {
			try {
				usageData.users = collectUserCounts(globalStorageSystem);
			} catch (StorageException e) {
				logger.error("Could not collect the user counts, leaving them out.", e);
			}
		}
		if (option.includeProjects) {
			try {
				usageData.numberOfProjects = IndexUtils.openProjectIndex(storageSystemProvider).getAllKeys().size();
			} catch (StorageException e) {
				logger.error("Could not collect the number of projects, leaving it out.", e);
			}
		}
		if (option.includeSystem) {
			usageData.system = new SystemInformation();
		}
		return JsonUtils.serializeToJSON(usageData);
	}

	/** Counts the users active in the last week, month and year. */
	private static UserCounts collectUserCounts(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		List<Long> lastActivities = globalStorageSystem.openGlobalIndex(UserLastActivityIndex.class, null)
				.getAllEntries().extractSecondList();
		return new UserCounts(countActiveSince(lastActivities, Duration.ofDays(7)),
				countActiveSince(lastActivities, Duration.ofDays(30)),
				countActiveSince(lastActivities, Duration.ofDays(365)));
	}

	/** Counts the activity timestamps within the given time before now. */
	private static int countActiveSince(List<Long> lastActivities, Duration duration) {
		long threshold = System.currentTimeMillis() - duration.toMillis();
		return (int) lastActivities.stream().filter(timestamp -> timestamp > threshold).count();
	}

	/** The collected usage data. */
	private static class UsageData {

		/** The ID of the instance. */
		@JsonProperty("instanceId")
		private final String instanceId;

		/** The version of the instance. */
		@JsonProperty("version")
		private final String version;

		/** The numbers of active users, or null if not collected. */
		@JsonProperty("users")
		private UserCounts users;

		/** The number of projects, or null if not collected. */
		@JsonProperty("projects")
		private Integer numberOfProjects;

		/** The system information, or null if not collected. */
		@JsonProperty("system")
		private SystemInformation system;

		/** Constructor. */
		private UsageData(String instanceId, String version) {
			this.instanceId = instanceId;
			this.version = version;
		}
	}

	/** Information on the system the instance runs on. */
	private static class SystemInformation {

		/** The Java version. */
		@JsonProperty("javaVersion")
		private final String javaVersion = System.getProperty("java.version");

		/** The name of the operating system. */
		@JsonProperty("operatingSystem")
		private final String operatingSystem = System.getProperty("os.name");

		/** The architecture of the operating system. */
		@JsonProperty("architecture")
		private final String architecture = System.getProperty("os.arch");

		/** The number of available processors. */
		@JsonProperty("processors")
		private final int processors = Runtime.getRuntime().availableProcessors();

		/** The maximal heap memory in megabytes. */
		@JsonProperty("maxMemoryMB")
		private final long maxMemoryMegabytes = Runtime.getRuntime().maxMemory() / (1024 * 1024);
	}
}
