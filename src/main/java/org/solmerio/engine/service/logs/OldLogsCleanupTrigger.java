/*
 * Caps old log entries per severity in the global log indexes and in each project's log indexes,
 * then drops user activity entries older than two years. execute purges four global indexes, then
 * four indexes for each project, then trims the user activity index. The steps run one after
 * another, so a StorageException from any step ends the run and skips every step after it.
 */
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
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;

/**
 * Trigger that removes old log entries in several global and project log
 * indexes and purges old user activity entries.
 */
public class OldLogsCleanupTrigger extends MaintenanceTriggerBase {

	/** The maximum number of entries of the same status to keep for logs. */
	private static final int MAX_LOG_ENTRIES_PER_SEVERITY = 10000;

	/** The threshold to remove user activity entries. */
	private static final Period USER_ACTIVITY_PURGE_THRESHOLD = Period.ofYears(2);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws StorageException {
		// The same global partition serves the four global log indexes and the user activity index
		// opened at the end.
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);

		// The indexes are gathered into a list first so that purgeIndexes applies the same cap of
		// 10000 per severity to each of them.
		List<LogIndexBase<?, ?>> logIndexes = new ArrayList<>();
		logIndexes.add(globalPartition.openGlobalIndex(ServiceLogIndex.class, null));
		logIndexes.add(globalPartition.openGlobalIndex(CriticalEventLogIndex.class, null));

		logIndexes.add(globalPartition.openGlobalIndex(WorkerLogIndex.class, null));
		logIndexes.add(globalPartition.openGlobalIndex(CriticalEventWorkerLogIndex.class, null));

		purgeIndexes(logIndexes, MAX_LOG_ENTRIES_PER_SEVERITY);

		// The global purge has already finished before the first project is touched; each project
		// gets its own storage system and its own index list.
		for (ProjectInfo projectInfo : LogServiceUtils.getProjects(rootStorageSystemProvider)) {
			String projectId = projectInfo.getId();

			// Opened per project because the two worker log indexes below are read from the
			// project's storage, while the service and critical event indexes come through
			// LogServiceUtils.
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(rootStorageSystemProvider,
					projectId);

			List<LogIndexBase<?, ?>> projectIndexes = new ArrayList<>();
			projectIndexes.add(LogServiceUtils.getProjectServiceLogIndex(rootStorageSystemProvider, projectId));
			projectIndexes.add(LogServiceUtils.getProjectCriticalEventLogIndex(rootStorageSystemProvider, projectId));

			projectIndexes.add(projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null));
			projectIndexes.add(projectStorageSystem.openProjectIndex(ProjectCriticalEventWorkerLogIndex.class, null));

			purgeIndexes(projectIndexes, MAX_LOG_ENTRIES_PER_SEVERITY);
		}

		ProjectUserActivityIndex projectUserActivityIndex = globalPartition
				.openGlobalIndex(ProjectUserActivityIndex.class, null);
		// The Period is subtracted from a ZonedDateTime rather than an Instant because Instant
		// does not support adding or subtracting years; the cutoff is two calendar years before
		// the current UTC time.
		projectUserActivityIndex
				.purgeEntriesOlderThan(
						ZonedDateTime.now(ZoneOffset.UTC).minus(USER_ACTIVITY_PURGE_THRESHOLD).toInstant());
	}

	/** Calls the {@code purge} method of the indexes. */
	private static void purgeIndexes(List<LogIndexBase<?, ?>> logIndexes, int maxLogEntriesPerSeverity)
			throws StorageException {
		// Indexes are purged in list order; if one throws, the indexes after it in the list are
		// not purged.
		for (LogIndexBase<?, ?> index : logIndexes) {
			index.purge(maxLogEntriesPerSeverity);
		}
	}

}
