package org.solmerio.engine.index.run;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.BoundedSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** State of the scheduler. */
public class SchedulerState extends ProcessStatusBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maximum size of the recently seen external job IDs. This is used to discard duplicate external jobs that might
	 * arise due the distributed nature of the communication.
	 */
	private static final int MAX_RECENT_EXTERNAL_JOB_SIZE = 1000;

	/** The currently assigned jobs, mapped by worker id. */
	private final Map<String, JobDescriptor> assignedJobs = new HashMap<>();

	/**
	 * Externally scheduled jobs that cannot yet be inserted into the scheduler state, because their project state
	 * cannot accept external jobs yet.
	 */
	private final List<JobDescriptor> pendingExternallyScheduledJobs = new ArrayList<>();

	/** Transient state for each project. */
	private transient Map<String, ProjectSchedulerState> projectStates;

	/** Names of project whose state changed since update. */
	private transient Set<String> dirtyProjects;

	/** Used to assign sequence numbers to jobs in increasing order, starting at 1 */
	private final AtomicLong sequenceNumber = new AtomicLong(1);

	/** Transient index used for circular scheduling through projects. */
	private transient int projectSchedulingIndex;

	/**
	 * The most recently received external job IDs, in order to discard duplicate external jobs (which might arise due
	 * the distributed nature of the communication).
	 */
	private transient Set<String> recentlySeenExternalJobIds;

	/** Create state. */
	public SchedulerState() {
		initTransientFields();
	}

	/**
	 * Read the object and initialize transient maps. We cannot directly initialize the transient fields, because
	 * Java will reset them before calling this method.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// Deserialization skips constructors, so the transient collections must be rebuilt here or
		// they stay null.
		in.defaultReadObject();
		initTransientFields();
	}

	/** Set up transient fields. */
	private void initTransientFields() {
		projectStates = new HashMap<>();
		dirtyProjects = new HashSet<>();
		projectSchedulingIndex = 0;
		// The duplicate filter is transient, so after a reload, ids seen before the restart are
		// forgotten.
		recentlySeenExternalJobIds = new BoundedSet<>(MAX_RECENT_EXTERNAL_JOB_SIZE);
	}

	/**
	 * Return the project-wide state for the project with the given name. Creates a new project-wide state, if necessary
	 * and a {@link IStorageSystemProvider} is provided. If none is provided and there is no existing project state, we
	 * return {@code null}.
	 */
	public ProjectSchedulerState getOrCreateProjectState(String project,
			IStorageSystemProvider storageSystemProvider) throws StorageException {
		// The project is marked dirty even when it is only looked up, or when null is returned.
		dirtyProjects.add(project);
		ProjectSchedulerState projectSchedulerState = projectStates.get(project);
		if (projectSchedulerState == null && storageSystemProvider != null) {
			PerformanceIndexBase performanceIndex = IndexUtils.openPerformanceIndex(project, storageSystemProvider);
			projectSchedulerState = new ProjectSchedulerState(project, this, performanceIndex);
			projectStates.put(project, projectSchedulerState);
		}
		return projectSchedulerState;
	}

	/**
	 * Schedule periodic jobs based on the given time span and the trigger's interval.
	 */
	public void schedulePeriodicJobs(long seconds) {
		for (ProjectSchedulerState projectState : projectStates.values()) {
			if (projectState.schedulePeriodicJobs(seconds, false)) {
				dirtyProjects.add(projectState.getProject());
			}
		}
	}

	/**
	 * Indicate whether new jobs can be scheduled.
	 */
	public boolean hasSchedulableJobs() {
		for (ProjectSchedulerState projectState : projectStates.values()) {
			if (projectState.hasSchedulableJobs()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Indicate whether the delta with the given name is unused, i.e. not used by any job.
	 */
	public boolean isUnusedDelta(String deltaName) {
		for (JobDescriptor job : assignedJobs.values()) {
			if (job.hasInputDeltaName(deltaName)) {
				return false;
			}
		}
		for (ProjectSchedulerState projectState : projectStates.values()) {
			if (!projectState.isUnusedDelta(deltaName)) {
				return false;
			}
		}
		return true;
	}

	/** Returns all jobs for the given liveProjects. */
	public List<JobDescriptor> getJobQueue(Set<String> liveProjects) {
		List<JobDescriptor> result = new ArrayList<>();
		for (ProjectSchedulerState projectState : projectStates.values()) {
			// The maintenance pseudo project is always counted as live.
			if (liveProjects.contains(projectState.getProject())
					|| "##maintenance##".equals(projectState.getProject())) {
				result.addAll(projectState.getAllJobs());
			}
		}
		return result;
	}

	/**
	 * Returns the triggers of jobs from the job queue for the given projects and the maintenance project.
	 */
	public List<ITrigger> getJobQueueTriggers(Set<String> liveProjects) throws TriggerCompilationException {
		List<ITrigger> result = new ArrayList<>();
		for (ProjectSchedulerState projectState : projectStates.values()) {
			if (liveProjects.contains(projectState.getProject())
					|| "##maintenance##".equals(projectState.getProject())) {
				for (JobDescriptor job : projectState.getAllJobs()) {
					result.add(projectState.getTrigger(job));
				}
			}
		}
		return result;
	}

	/**
	 * Returns the size of the job queue (including all jobs that are not directly executable).
	 */
	public int getJobQueueSize(Set<String> liveProjects) {
		int result = 0;
		for (ProjectSchedulerState projectState : projectStates.values()) {
			if (liveProjects.contains(projectState.getProject())
					|| "##maintenance##".equals(projectState.getProject())) {
				result += projectState.getJobQueueSize();
			}
		}
		return result;
	}

	/**
	 * Publish progress of current analysis.
	 *
	 * @throws StorageException
	 *             in case there is a problem with the storage.
	 */
	public void publishProgress(IStorageSystemProvider storageSystemProvider,
			PerformanceMetricsIndex performanceMetricsIndex, Set<String> projectsToUpdate) throws StorageException {
		SetMap<String, CommitDescriptor> commitsInProgressByProject = new SetMap<>();
		for (JobDescriptor job : assignedJobs.values()) {
			if (job.getSchedulingCommit() != null && projectsToUpdate.contains(job.getProjectName())) {
				commitsInProgressByProject.add(job.getProjectName(), job.getSchedulingCommit());
			}
		}

		for (String projectId : projectsToUpdate) {
			ProjectSchedulerState projectState = projectStates.get(projectId);

			if (projectState == null) {
				LOGGER.error("Scheduler does not contain project state for '" + projectId
						+ "', but is trying to publish progress for it. This should never happen!");
				continue;
			}

			Set<CommitDescriptor> commitsInProgress = commitsInProgressByProject.getCollection(projectId);
			projectState.publishProgress(storageSystemProvider, performanceMetricsIndex, commitsInProgress);
		}
	}

	/** Check whether the worker with the given id is assigned a job. */
	public boolean isWorkerAssigned(String workerId) {
		return getAssignedJob(workerId) != null;
	}

	/** Return the job assigned to the worker with the given id. */
	public JobDescriptor getAssignedJob(String workerId) {
		return assignedJobs.get(workerId);
	}

	/**
	 * Removes the job assigned to the given worker. The job is re-scheduled if its project is still live or if it is a
	 * delete or reanalyze job.
	 *
	 * @return whether the job was re-scheduled.
	 */
	public boolean reclaimOrphanedJob(String workerId, Set<String> liveProjects) {
		JobDescriptor orphanedJob = assignedJobs.remove(workerId);
		if (orphanedJob == null
				|| (!liveProjects.contains(orphanedJob.getProjectName()) && !isDeleteOrReanalyze(orphanedJob))) {
			return false;
		}

		dirtyProjects.add(orphanedJob.getProjectName());
		// This assumes the project state still exists. A state removed in the meantime would cause
		// a NullPointerException here.
		projectStates.get(orphanedJob.getProjectName()).scheduleJob(orphanedJob);
		return true;
	}

	/**
	 * Indicates whether the given job is part of a "delete project" or "reanalyze project" configuration.
	 */
	public static boolean isDeleteOrReanalyze(JobDescriptor job) {
		String triggerName = job.getTriggerName();
		return triggerName.equals(DeleteProjectTrigger.class.getName())
				|| triggerName.equals(ReanalyzeProjectTrigger.class.getName());
	}

	/**
	 * Assigns jobs to the given free workers, cycling through the projects allowed by the project scheduling filter.
	 * Maintenance jobs may be preferred.
	 *
	 * @throws StorageException
	 *             in case there is a problem with the storage.
	 */
	public void assignJobs(List<String> freeWorkers, int workerCount, WorkerIndex workerIndex,
			Set<String> liveProjects, IStorageSystemProvider storageSystemProvider, IMessageBroker messageBroker)
			throws StorageException, TriggerCompilationException {
		logJobQueue(liveProjects);

		List<ProjectSchedulerState> projectStateList = new ArrayList<>(projectStates.values());
		// A fresh list is taken so that the round robin indexes a stable order. The order of a
		// HashMap can change as projects are added.
		if (projectStateList.isEmpty() || freeWorkers.isEmpty()) {
			return;
		}

		ProjectSchedulingFilter filter = workerIndex.getSchedulingFilterAccess().get();

		// At most one maintenance job is placed ahead of the round robin per call.
		if (shouldPreferMaintenanceJobs(workerCount, filter)) {
			scheduleMaintenanceJobIfPossible(freeWorkers, workerIndex, storageSystemProvider, messageBroker);
		}

		while (!freeWorkers.isEmpty()) {
			JobDescriptor nextJob = null;
			for (int i = 0; i < projectStateList.size(); ++i) {
				// The index is advanced before use and carries over between calls, so each pass
				// starts after the project served last. One full cycle that finds no job ends the
				// assignment.
				projectSchedulingIndex = (projectSchedulingIndex + 1) % projectStateList.size();

				ProjectSchedulerState projectState = projectStateList.get(projectSchedulingIndex);
				if (!filter.isSchedulable(projectState.getProject())) {
					continue;
				}

				nextJob = projectState.extractNextAssignableJob(storageSystemProvider,
						!liveProjects.contains(projectState.getProject()));
				if (nextJob != null) {
					dirtyProjects.add(projectState.getProject());
					break;
				}
			}
			if (nextJob == null) {
				break;
			}

			assignJob(nextJob, freeWorkers, workerIndex, messageBroker);
		}
	}

	/**
	 * Obtain and schedule the next maintenance job (if possible).
	 *
	 * @throws StorageException
	 *             in case there is a problem with the storage.
	 */
	private void scheduleMaintenanceJobIfPossible(List<String> freeWorkers, WorkerIndex workerIndex,
			IStorageSystemProvider storageSystemProvider, IMessageBroker messageBroker)
			throws StorageException, TriggerCompilationException {
		ProjectSchedulerState maintenanceState = getOrCreateProjectState("##maintenance##", storageSystemProvider);
		JobDescriptor nextJob = maintenanceState.extractNextAssignableJob(storageSystemProvider, false);
		if (nextJob != null) {
			dirtyProjects.add("##maintenance##");
			assignJob(nextJob, freeWorkers, workerIndex, messageBroker);
		}
	}

	/**
	 * Determines whether maintenance jobs should be scheduled in preference to other jobs. This is true if maintenance
	 * jobs are enabled and less than 50% of workers is currently running maintenance jobs.
	 */
	private boolean shouldPreferMaintenanceJobs(int workerCount, ProjectSchedulingFilter filter) {
		if (!filter.isSchedulable("##maintenance##")) {
			return false;
		}

		int runningMaintenanceProjects = (int) assignedJobs.values().stream()
				.filter(job -> job != null && "##maintenance##".equals(job.getProjectName())).count();
		// Maintenance may hold half of the workers, but always at least one. For example, 5
		// workers give 2 and 1 worker gives 1.
		int maxMaintenanceJobs = Math.max(1, workerCount / 2);
		return runningMaintenanceProjects < maxMaintenanceJobs;
	}

	/**
	 * Assigns the next job to the first free worker and sends a message to the worker to wake up.
	 *
	 * @throws StorageException
	 *             in case there is a problem with the storage.
	 */
	private void assignJob(JobDescriptor nextJob, List<String> freeWorkers, WorkerIndex workerIndex,
			IMessageBroker messageBroker) throws StorageException {
		String workerId = freeWorkers.remove(0);
		// Sequence numbers are handed out only at assignment time, so they reflect the order of
		// assignment, not of scheduling.
		nextJob.setSequenceNumber(sequenceNumber.getAndIncrement());
		assignedJobs.put(workerId, nextJob);
		// The assignment is persisted before the wakeup message, so the woken worker can find its
		// job.
		workerIndex.getJobAssignmentAccess().assignJob(workerId, nextJob);
		LOGGER.debug("Assigned job " + nextJob + " to worker " + workerId);
		messageBroker.sendMessage("waiting-worker-wakeup", workerId);
	}

	/**
	 * If debug logging is enabled logs the job queue.
	 */
	private void logJobQueue(Set<String> liveProjects) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Current job queue:");
			getJobQueue(liveProjects).forEach(job -> LOGGER.debug("  -> " + job));
		}
	}

	/**
	 * Get Workers with assigned jobs. Returns a copy of assignedJobs keys.
	 */
	public List<String> getBusyWorkers() {
		return new ArrayList<>(assignedJobs.keySet());
	}

	/**
	 * Return a description of the currently busy workers.
	 */
	String getBusyWorkersDescription() {
		return "Busy workers:" + StringUtils.LINE_SEPARATOR + StringUtils.concat(
				CollectionUtils.map(assignedJobs.values(), assignedJob -> " - " + assignedJob.toString()),
				StringUtils.LINE_SEPARATOR);

	}

	/** Note that a job is completed. */
	public JobDescriptor completeJob(String workerId) {
		// This removes the assignment only. The project state is updated separately through
		// completeJob(job, ...) or the delta methods.
		return assignedJobs.remove(workerId);
	}

	/** Get all assigned jobs for the given project. */
	public List<JobDescriptor> getAssignedJobs(String project) {
		return CollectionUtils.filter(assignedJobs.values(), job -> project.equals(job.getProjectName()));
	}

	/** Complete a job that has resulted in no changes to the index. */
	public void completeJobWithoutDelta(JobDescriptor job) {
		dirtyProjects.add(job.getProjectName());
		projectStates.get(job.getProjectName()).completeEmptyDeltaJob(job);
	}

	/** Handle a new delta created by the given job. */
	public void insertNewDeltaFromJob(JobDescriptor job, String store, String deltaId,
			IStorageSystemProvider rootStorageSystemProvider) {
		try {
			dirtyProjects.add(job.getProjectName());
			projectStates.get(job.getProjectName()).insertNewDeltaFromJob(job, store, deltaId,
					rootStorageSystemProvider);
		} catch (Throwable t) {
			String message = "Fatal error inserting new delta from job " + job + ": " + t.toString() + "\n"
					+ StringUtils.obtainStackTrace(t);
			LOGGER.fatal(message, t);

			logExceptionInWorkerLog(job, rootStorageSystemProvider, t, message);
		}
	}

	/**
	 * Writes a worker log for the given throwable, since worker logs written as the worker is terminating contain no
	 * relevant events.
	 */
	private static void logExceptionInWorkerLog(JobDescriptor job, IStorageSystemProvider rootStorageSystemProvider,
			Throwable t, String message) {
		try {
			LoggingEventTransport loggingEvent = new LoggingEventTransport(job.getTriggerName(), message, t,
					ELogLevel.FATAL, 0);
			long now = System.currentTimeMillis();
			DetailedWorkerLog detailedWorkerLog = new DetailedWorkerLog(now, Collections.singletonList(loggingEvent),
					EInstanceState.FAILED_BADLY, null, job.getSchedulingReason());
			ShortWorkerLog shortWorkerLog = new ShortWorkerLog("unknown", job.getProjectName(), job.getTriggerName(),
					now, now, 0, 1, 0, job.getOutputCommit(), 0);

			if ("##maintenance##".equals(job.getProjectName())) {
				IndexUtils.openGlobalIndex(rootStorageSystemProvider, WorkerLogIndex.class)
						.insertWorkerLog(shortWorkerLog, detailedWorkerLog);
			} else {
				ProjectWorkerLogIndex workerLogIndex = IndexUtils
						.openProjectStorageSystem(rootStorageSystemProvider, job.getProjectName())
						.openProjectIndex(ProjectWorkerLogIndex.class, null);
				workerLogIndex.insertWorkerLog(shortWorkerLog, detailedWorkerLog);
			}
		} catch (StorageException e) {
			LOGGER.fatal("Error writing worker log ", e);
		}
	}

	/**
	 * Insert given {@link JobDescriptor}s externally triggered into the {@link SchedulerState}. As the respective
	 * {@link JobDescriptor}s might already have been received, this method also performs a general filtering of
	 * duplicate jobs based on the received id.
	 *
	 * @throws StorageException
	 *             in case there is a problem with the storage.
	 */
	public void integrateExternalJobs(PairList<String, JobDescriptor> idAndExternalJobs,
			IStorageSystemProvider rootStorageSystemProvider) throws StorageException {
		// Jobs held back earlier are retried first, ahead of newly received ones, which keeps
		// their relative order.
		List<JobDescriptor> allJobs = new ArrayList<>(pendingExternallyScheduledJobs);
		idAndExternalJobs.forEach((id, job) -> {
			// add returns false for an id seen recently, and such a duplicate is skipped. The set
			// is bounded at 1000, so a very old id can be accepted again.
			if (recentlySeenExternalJobIds.add(id)) {
				allJobs.add(job);
			}
		});
		pendingExternallyScheduledJobs.clear();
		for (JobDescriptor job : allJobs) {
			ProjectSchedulerState schedulerProjectState = getOrCreateProjectState(job.getProjectName(),
					rootStorageSystemProvider);
			// Delete and reanalyze jobs bypass the acceptance check, so they are never parked.
			// Other jobs wait in the pending list until their project accepts them.
			if (schedulerProjectState.canAcceptExternalJobs() || isDeleteOrReanalyze(job)) {
				schedulerProjectState.scheduleJob(job);
			} else {
				pendingExternallyScheduledJobs.add(job);
			}
		}
	}

	/**
	 * Remove all project states whose project is neither in the list of existing projects nor has an assigned job,
	 * and that have no schedulable jobs. The maintenance project state is never removed.
	 *
	 * @return the list of deleted projects
	 */
	public List<String> removeUnusedProjectStates(List<String> existingProjects) {
		Set<String> projects = new HashSet<>(existingProjects);

		for (JobDescriptor assigned : assignedJobs.values()) {
			if (assigned != null) {
				projects.add(assigned.getProjectName());
			}
		}

		List<String> toDelete = new ArrayList<>();

		for (Map.Entry<String, ProjectSchedulerState> entry : projectStates.entrySet()) {
			if (projects.contains(entry.getKey()) || entry.getValue().hasSchedulableJobs()
					|| "##maintenance##".equals(entry.getKey())) {
				continue;
			}
			toDelete.add(entry.getKey());
			LOGGER.info("Removing project scheduler state for project " + entry.getKey());
		}
		// Removal is done after iterating, because removing during iteration of the entry set
		// would throw a ConcurrentModificationException.
		projectStates.keySet().removeAll(toDelete);
		return toDelete;
	}

	/** Note that given job has completed. */
	public void completeJob(JobDescriptor job, DeltaIndex deltaIndex, IStorageSystemProvider rootStorageSystemProvider,
			SpecificationLoader specificationLoader) throws TriggerCompilationException, StorageException {
		getOrCreateProjectState(job.getProjectName(), rootStorageSystemProvider).completeJob(job, deltaIndex,
				rootStorageSystemProvider, specificationLoader);
	}

	/**
	 * Schedule the given maintenance jobs. This method can only handle maintenance jobs and throw an exception if other
	 * jobs are passed to it.
	 *
	 * @throws StorageException
	 *             in case there is a problem with the storage.
	 */
	public void scheduleMaintenanceJobs(List<JobDescriptor> maintenanceJobs,
			IStorageSystemProvider storageSystemProvider) throws StorageException {
		ProjectSchedulerState projectState = getOrCreateProjectState("##maintenance##", storageSystemProvider);
		for (JobDescriptor job : maintenanceJobs) {
			// The check runs per job after earlier jobs were scheduled, so a bad job in the middle
			// leaves the preceding ones scheduled.
			CCSMAssert.isTrue("##maintenance##".equals(job.getProjectName()),
					"May only schedule maintenance jobs this way!");
			projectState.scheduleJob(job);
		}
	}

	/**
	 * Schedule the given externally started triggers, which are passed as pairs of project ID and trigger name.
	 *
	 * @throws StorageException
	 *             in case there is a problem with the storage.
	 */
	public void scheduleExternallyStartedTriggers(PairList<String, String> externallyStartedTriggers,
			IStorageSystemProvider storageSystemProvider) throws StorageException {
		for (int i = 0; i < externallyStartedTriggers.size(); ++i) {
			getOrCreateProjectState(externallyStartedTriggers.getFirst(i), storageSystemProvider)
					.externallySchedulePeriodicTrigger(externallyStartedTriggers.getSecond(i));
		}
	}

	/** Reset the dirty projects. */
	/* package */void resetDirtyProjects() {
		dirtyProjects.clear();
	}

	/**
	 * Returns set of project names whose state changed since the last store/load.
	 */
	public Set<String> getDirtyProjects() {
		// The live set is returned, not a copy, so it is cleared by resetDirtyProjects in place.
		return dirtyProjects;
	}

	/** Adopt the state of a given project. */
	void adoptProjectState(ProjectSchedulerState resetProjectState) {
		// An existing state for the same project is replaced. The project is not marked dirty.
		projectStates.put(resetProjectState.getProject(), resetProjectState);
	}
}
