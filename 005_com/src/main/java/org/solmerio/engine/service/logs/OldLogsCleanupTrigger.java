package org.solmerio.engine.service.logs;

import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;

/**
 * A privileged trigger that is responsible to clean up old log entries (global
 * and project logs) and old user activity entries.
 */
public class OldLogsCleanupTrigger extends PrivilegedTriggerBase {

	/**
	 * Maximum number of log entries to retain per severity in each log index.
	 */
	private static final int MAX_LOG_ENTRIES_PER_SEVERITY = 10_000;

	/** User activity entries older than this are purged. */
	private static final Period USER_ACTIVITY_PURGE_THRESHOLD = Period.ofYears(2);

	/** Purges the log indexes and old user activity entries. */
	@Override
	public void execute() throws StorageException {
		// The global log indexes and the user activity index are all opened from this global
		// partition.
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);

		// all non-project specific log indexes to be purged
		List<LogIndexBase<?, ?>> logIndexes = new ArrayList<>();
		logIndexes.add(globalPartition.openGlobalIndex(ServiceLogIndex.class, null));
		logIndexes.add(globalPartition.openGlobalIndex(CriticalEventLogIndex.class, null));
		logIndexes.add(globalPartition.openGlobalIndex(WorkerLogIndex.class, null));
		logIndexes.add(globalPartition.openGlobalIndex(CriticalEventWorkerLogIndex.class, null));

		// The global log indexes are trimmed to the same per-severity limit as the project ones.
		purgeIndexes(logIndexes, MAX_LOG_ENTRIES_PER_SEVERITY);

		// A StorageException in one project ends the run, skipping the remaining projects and the
		// user activity purge.
		for (ProjectInfo projectInfo : LogServiceUtils.getProjects(rootStorageSystemProvider)) {
			String projectId = projectInfo.getId();
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils
					.openProjectStorageSystem(rootStorageSystemProvider, projectId);

			// all project specific log indexes to be purged
			List<LogIndexBase<?, ?>> projectIndexes = new ArrayList<>();
			// The service and critical event logs come through LogServiceUtils, while the worker
			// logs come directly from the project storage system.
			projectIndexes.add(LogServiceUtils.getProjectServiceLogIndex(rootStorageSystemProvider, projectId));
			projectIndexes.add(LogServiceUtils.getProjectCriticalEventLogIndex(rootStorageSystemProvider, projectId));
			projectIndexes.add(projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null));
			projectIndexes.add(projectStorageSystem.openProjectIndex(ProjectCriticalEventWorkerLogIndex.class, null));

			purgeIndexes(projectIndexes, MAX_LOG_ENTRIES_PER_SEVERITY);
		}

		ProjectUserActivityIndex projectUserActivityIndex = globalPartition
				.openGlobalIndex(ProjectUserActivityIndex.class, null);
		// The cutoff is now in UTC minus two years. Period arithmetic on ZonedDateTime clamps
		// invalid days, so a run on February 29 uses February 28 two years earlier.
		projectUserActivityIndex.purgeEntriesOlderThan(
				ZonedDateTime.now(ZoneOffset.UTC).minus(USER_ACTIVITY_PURGE_THRESHOLD).toInstant());
	}

	/**
	 * Purges the given collection of indexes to not exceed the given limit.
	 */
	private static void purgeIndexes(List<LogIndexBase<?, ?>> logIndexes, int maxLogEntriesPerSeverity)
			throws StorageException {
		// Indexes are purged one after another; if one purge throws, the later ones in the list
		// are not purged.
		for (LogIndexBase<?, ?> index : logIndexes) {
			index.purge(maxLogEntriesPerSeverity);
		}
	}

}
