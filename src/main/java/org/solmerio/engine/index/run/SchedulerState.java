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

/**
 * The complete state of the JobScheduler.
 */
public class SchedulerState extends ProcessStatusBase implements Serializable {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1;

    /** {@link Logger} for this class. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Maximum size of the {@link #recentlySeenExternalJobIds} set. */
    private static final int MAX_RECENT_EXTERNAL_JOB_SIZE = 1000;

    /**
     * Map from worker IDs to their job descriptors. A key is only present if the
     * worker has an assigned job!
     */
    private final Map<String, JobDescriptor> assignedJobs = new HashMap<>();

    /**
     * The job queue states, by project name.
     */
    private transient Map<String, ProjectSchedulerState> projectStates;

    /**
     * The names of the projects that were modified since last serialization.
     *
     * Use {@link #resetDirtyProjects()} when serializing this class.
     */
    private transient Set<String> dirtyProjects;

    /** Current job sequence number. */
    private final AtomicLong sequenceNumber = new AtomicLong(1);

    /**
     * Externally scheduled jobs that were added to projects that currently can
     * not accept external jobs.
     */
    private final List<JobDescriptor> pendingExternallyScheduledJobs = new ArrayList<>();

    /**
     * Recently seen external job IDs, used to avoid adding duplicates to the job
     * queue. Note that this is not exact due to the size bound!
     *
     * We need to use {@link BoundedSet} to ensure this does not grow too big.
     */
    private transient Set<String> recentlySeenExternalJobIds;

    /** Transient index keeping track of which project to serve next. */
    private transient int projectSchedulingIndex;

    /** Constructor. */
    public SchedulerState() {
        // Creates the transient fields the same way deserialization does, so a fresh state and a
        // restored one start out alike.
        initTransientFields();
    }

    /**
     * Custom deserialization to ensure all transient fields are restored.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Restores only the non-transient fields: assigned jobs, the sequence counter and the
        // pending external jobs.
        in.defaultReadObject();

        // Transient fields come back empty. Project states must be re-added through
        // adoptProjectState, the duplicate filter forgets all earlier IDs, and round-robin
        // restarts from index 0.
        initTransientFields();
    }

    /** Initializes all transient fields. */
    private void initTransientFields() {
        projectStates = new HashMap<>();
        dirtyProjects = new HashSet<>();
        projectSchedulingIndex = 0;
        // Keeps at most 1000 IDs. An ID that has dropped out of the bound is accepted again as
        // new.
        recentlySeenExternalJobIds = new BoundedSet<>(MAX_RECENT_EXTERNAL_JOB_SIZE);
    }

    /**
     * Returns the internal queue state for the given project, creating a new one
     * (with the given storage system) if no such state is present already. It may
     * be null to disallow lazy creation.
     */
    public ProjectSchedulerState getOrCreateProjectState(String project, IStorageSystemProvider storageSystemProvider)
            throws StorageException {
        // The project is marked dirty before the lookup. This happens even when no state exists
        // and none is created.
        dirtyProjects.add(project);

        ProjectSchedulerState state = projectStates.get(project);
        // With a null provider a missing state is not created, and null is returned.
        if (state == null && storageSystemProvider != null) {
            PerformanceIndexBase performanceIndex = IndexUtils.openPerformanceIndex(project, storageSystemProvider);
            state = new ProjectSchedulerState(project, this, performanceIndex);
            projectStates.put(project, state);
        }
        return state;
    }

    /**
     * Schedules all periodic jobs that are due but not in the current job queue.
     */
    public void schedulePeriodicJobs(long seconds) {
        for (ProjectSchedulerState projectState : projectStates.values()) {
            // Only projects that actually got new periodic jobs are marked dirty.
            if (projectState.schedulePeriodicJobs(seconds, false)) {
                dirtyProjects.add(projectState.getProject());
            }
        }
    }

    /**
     * Returns <code>true</code> if the job queue is not empty and contains a
     * job that may be scheduled right now.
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
     * Returns <code>true</code> if the delta is currently unused, i.e. there is
     * no job scheduled that depends on the delta.
     */
    public boolean isUnusedDelta(String deltaName) {
        // assigned jobs
        for (JobDescriptor job : assignedJobs.values()) {
            // Jobs already running on workers count as users of the delta, not only queued ones.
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

    /**
     * Returns all scheduled jobs of the given live projects and the maintenance
     * project.
     */
    public List<JobDescriptor> getJobQueue(Set<String> liveProjects) {
        List<JobDescriptor> jobQueue = new ArrayList<>();
        for (ProjectSchedulerState projectState : projectStates.values()) {
            // The maintenance project is always included, whether or not it is in liveProjects.
            if (liveProjects.contains(projectState.getProject()) || "##maintenance##".equals(projectState.getProject())) {
                jobQueue.addAll(projectState.getAllJobs());
            }
        }
        return jobQueue;
    }

    /**
     * Returns the {@link ITrigger} of all scheduled jobs which belong to the given list
     * of liveProjects
     */
    public List<ITrigger> getJobQueueTriggers(Set<String> liveProjects) throws TriggerCompilationException {
        List<ITrigger> triggers = new ArrayList<>();
        for (ProjectSchedulerState projectState : projectStates.values()) {
            if (!liveProjects.contains(projectState.getProject()) && !"##maintenance##".equals(projectState.getProject())) {
                continue;
            }

            for (JobDescriptor job : projectState.getAllJobs()) {
                triggers.add(projectState.getTrigger(job));
            }
        }
        return triggers;
    }

    /** Returns the size of the job queue, i.e. all scheduled jobs. */
    public int getJobQueueSize(Set<String> liveProjects) {
        int size = 0;
        for (ProjectSchedulerState projectState : projectStates.values()) {
            if (liveProjects.contains(projectState.getProject()) || "##maintenance##".equals(projectState.getProject())) {
                size += projectState.getJobQueueSize();
            }
        }
        return size;
    }

    /**
     * Publishes information about all current jobs for the given projects (both assigned and
     * scheduled), and adds this state into the {@link PerformanceMetricsIndex} of the
     * respective projects.
     */
    public void publishProgress(IStorageSystemProvider storageSystemProvider,
            PerformanceMetricsIndex performanceMetricsIndex, Set<String> projectsToUpdate)
                    throws StorageException {
        SetMap<String, CommitDescriptor> commitsInProgressByProject = new SetMap<>();
        for (JobDescriptor job : assignedJobs.values()) {
            // Jobs without a scheduling commit add nothing to the in-progress set. Neither do jobs
            // of projects not being updated.
            if (job.getSchedulingCommit() != null && projectsToUpdate.contains(job.getProjectName())) {
                commitsInProgressByProject.add(job.getProjectName(), job.getSchedulingCommit());
            }
        }
        for (String projectId : projectsToUpdate) {
            ProjectSchedulerState projectState = projectStates.get(projectId);
            // A missing state skips only this project; progress for the remaining projects is
            // still published.
            if (projectState == null) {
                LOGGER.error("Scheduler does not contain project state for '" + projectId
                        + "', but is trying to publish progress for it. This should never happen!");
                continue;
            }

            Set<CommitDescriptor> commitsInProgress = commitsInProgressByProject.getCollection(projectId);
            projectState.publishProgress(storageSystemProvider, performanceMetricsIndex, commitsInProgress);
        }
    }

    /** Returns <code>true</code> if the given worker has a job assigned. */
    public boolean isWorkerAssigned(String workerId) {
        return getAssignedJob(workerId) != null;
    }

    /**
     * Returns the job assigned to the given worker. Returns <code>null</code> if no job is assigned
     */
    public JobDescriptor getAssignedJob(String workerId) {
        return assignedJobs.get(workerId);
    }

    /**
     * Reclaims a job that previously was assigned to the given worker. This should be done to ensure that none of
     * those jobs is "lost".
     *
     * @return Whether a job was found that could be reclaimed.
     */
    public boolean reclaimOrphanedJob(String workerId, Set<String> liveProjects) {
        // The job is removed from the assignment even when it is not rescheduled below. In that
        // case it is dropped.
        JobDescriptor orphanedJob = assignedJobs.remove(workerId);
        if (orphanedJob != null) {
            // if the job belongs to a project that is not live, only reschedule it if it is
            // a deletion or reanalyze job
            if (liveProjects.contains(orphanedJob.getProjectName()) || isDeleteOrReanalyze(orphanedJob)) {
                dirtyProjects.add(orphanedJob.getProjectName());
                // Requires that a state for the job's project is present in projectStates.
                projectStates.get(orphanedJob.getProjectName()).scheduleJob(orphanedJob);
                return true;
            }
        }
        return false;
    }

    /** Returns <code>true</code> if the job is a {@link DeleteProjectTrigger} or {@link ReanalyzeProjectTrigger} job */
    public static boolean isDeleteOrReanalyze(JobDescriptor job) {
        String triggerName = job.getTriggerName();
        // Compares the full class name of the trigger. Subclasses of these triggers do not match.
        return triggerName.equals(DeleteProjectTrigger.class.getName())
                || triggerName.equals(ReanalyzeProjectTrigger.class.getName());
    }

    /**
     * Assigns free workers to jobs and wakes up the workers that received a job.
     */
    public void assignJobs(List<String> freeWorkers, WorkerIndex workerIndex, Set<String> liveProjects,
            IStorageSystemProvider storageSystemProvider, IMessageBroker messageBroker)
                    throws StorageException, TriggerCompilationException {
        logJobQueue(liveProjects);

        List<ProjectSchedulerState> projectStatesList = new ArrayList<>(projectStates.values());

        // Besides saving work, this guarantees a non-zero list size for the modulo in the
        // round-robin loop.
        if (projectStatesList.isEmpty() || freeWorkers.isEmpty()) {
            // short-cut in case that either there are no projects or no free workers
            return;
        }

        // The filter is read once per call and applies to all assignments made in this call.
        ProjectSchedulingFilter filter = workerIndex.getSchedulingFilterAccess().get();

        // Each pass assigns at most one job. The loop ends when workers run out or a full round
        // finds no job.
        while (!freeWorkers.isEmpty()) {
            JobDescriptor nextJob = null;
            // we try getting a job from all projects in round-robin order, until we find a runnable one
            for (int i = 0; i < projectStatesList.size(); ++i) {
                // Advances before use, so the search starts after the project served last. With 3
                // projects and index 2, the order is 0, 1, 2. The order follows the map's
                // iteration order.
                projectSchedulingIndex = (projectSchedulingIndex + 1) % projectStatesList.size();
                ProjectSchedulerState projectState = projectStatesList.get(projectSchedulingIndex);
                if (filter.isSchedulable(projectState.getProject())) {
                    nextJob = projectState.extractNextAssignableJob(storageSystemProvider,
                            !liveProjects.contains(projectState.getProject()));
                    if (nextJob != null) {
                        dirtyProjects.add(projectState.getProject());
                        break;
                    }
                }
            }
            // Workers left in freeWorkers stay unassigned; the caller sees them in the list.
            if (nextJob == null) {
                // no jobs are schedulable
                return;
            }

            // Mutates the caller's list, always taking the first free worker.
            String workerId = freeWorkers.remove(0);

            // give the job a sequence number before assigning it
            nextJob.setSequenceNumber(sequenceNumber.getAndIncrement());

            // update assignedJobs structure
            assignedJobs.put(workerId, nextJob);

            // update job assignment index
            workerIndex.getJobAssignmentAccess().assignJob(workerId, nextJob);
            // By this point the job is recorded both here and in the worker index, before the
            // worker is woken.
            LOGGER.debug("Assigned job " + nextJob + " to worker " + workerId);

            // wake up the worker
            messageBroker.sendMessage("waiting-worker-wakeup", workerId);
        }
    }

    /** Logs the current job queue. */
    private void logJobQueue(Set<String> liveProjects) {
        // Avoids building the full queue list when debug output is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Current job queue:");
            getJobQueue(liveProjects).forEach(job -> LOGGER.debug("  -> " + job));
        }
    }

    /**
     * Returns a list with all IDs of workers that are busy, i.e. have jobs
     * assigned.
     */
    public List<String> getBusyWorkers() {
        // Returns a copy, so callers cannot change the assignments through it.
        return new ArrayList<>(assignedJobs.keySet());
    }

    /**
     * Returns the worker's job and removes it from the {@link #assignedJobs} map.
     */
    public JobDescriptor completeJob(String workerId) {
        return assignedJobs.remove(workerId);
    }

    /**
     * Returns all jobs that are currently assigned for the specified project.
     * Changes to the resulting list do not affect the scheduler state.
     */
    public List<JobDescriptor> getAssignedJobs(String project) {
        // Only jobs whose project name equals the given one. The match is case-sensitive.
        return CollectionUtils.filter(assignedJobs.values(), job -> project.equals(job.getProjectName()));
    }

    /**
     * Completes the given job, which may not have returned a delta.
     */
    public void completeJobWithoutDelta(JobDescriptor job) {
        dirtyProjects.add(job.getProjectName());
        // Requires an existing state for the job's project; none is created here.
        projectStates.get(job.getProjectName()).completeEmptyDeltaJob(job);
    }

    /**
     * Completes the given job with the new delta. Any error is logged and also
     * written to the worker log of the job.
     */
    public void insertNewDeltaFromJob(JobDescriptor job, String store, String deltaId,
            IStorageSystemProvider rootStorageSystemProvider) {
        // Every Throwable is caught and not rethrown. A failed insert therefore never propagates
        // to the caller.
        try {
            dirtyProjects.add(job.getProjectName());
            projectStates.get(job.getProjectName()).insertNewDeltaFromJob(job, store, deltaId,
                    rootStorageSystemProvider);
        } catch (Throwable t) {
            String message = "Fatal error inserting new delta from job " + job + ": " + t.toString() + "\n"
                    + StringUtils.obtainStackTrace(t);
            LOGGER.fatal(message, t);

            // The same message is stored in the worker log so that it is visible per project, not
            // only in the server log.
            logExceptionInWorkerLog(job, rootStorageSystemProvider, t, message);
        }
    }

    /**
     * Utility method for logging an exception that occurred in
     * {@link #insertNewDeltaFromJob(JobDescriptor, String, String, IStorageSystemProvider)} within the corresponding
     * {@link WorkerLogIndex}/{@link ProjectWorkerLogIndex}, identified by the job.
     */
    private static void logExceptionInWorkerLog(JobDescriptor job, IStorageSystemProvider rootStorageSystemProvider,
            Throwable t, String message) {
        // A failure to write the worker log is only logged; the original error is not lost.
        try {
            /*
             * Because we do not know the worker that was processing the job, we construct some
             * arbitrary numbers and a worker id of "unknown".
             */
            LoggingEventTransport loggingEvent = new LoggingEventTransport(job.getTriggerName(), message, t,
                    ELogLevel.FATAL, 0);

            // One timestamp is used as both start and end of the synthetic log entry.
            long now = System.currentTimeMillis();
            // the error is published as a single fatal log entry
            DetailedWorkerLog detailedLog = new DetailedWorkerLog(now, Collections.singletonList(loggingEvent),
                    EInstanceState.FAILED_BADLY, null, job.getSchedulingReason());
            // No worker is known here, so a fixed worker id and zero counters are used.
            ShortWorkerLog shortWorkerLog = new ShortWorkerLog("unknown", job.getProjectName(),
                    job.getTriggerName(), now, now, 0, 1, 0, job.getOutputCommit(), 0);

            // Maintenance jobs have no project storage and go to the global worker log index.
            if ("##maintenance##".equals(job.getProjectName())) {
                IndexUtils.openGlobalIndex(rootStorageSystemProvider, WorkerLogIndex.class)
                        .insertWorkerLog(shortWorkerLog, detailedLog);
            } else {
                ProjectWorkerLogIndex workerLogIndex = IndexUtils
                        .openProjectStorageSystem(rootStorageSystemProvider, job.getProjectName())
                        .openProjectIndex(ProjectWorkerLogIndex.class, null);
                workerLogIndex.insertWorkerLog(shortWorkerLog, detailedLog);
            }
        } catch (StorageException e) {
            LOGGER.fatal("Error writing worker log ", e);
        }
    }

    /**
     * Incorporates all the given external jobs into the job queue. Jobs for
     * projects that currently can not accept external jobs are kept pending.
     */
    public void integrateExternalJobs(PairList<String, JobDescriptor> idAndExternalJobs,
            IStorageSystemProvider rootStorageSystemProvider) throws StorageException {
        // first add all pending jobs
        List<JobDescriptor> allJobs = new ArrayList<>(pendingExternallyScheduledJobs);

        // we need to filter out jobs we've seen multiple times from the broker
        idAndExternalJobs.forEach((id, job) -> {
            // add returns false for IDs already present. Repeats within the same batch are dropped
            // too. Pending jobs are not filtered again, since they passed once already.
            if (recentlySeenExternalJobIds.add(id)) {
                allJobs.add(job);
            }
        });

        // Cleared before the loop, because the loop re-adds every job whose project still cannot
        // accept it. Pending jobs are retried first, in their old order.
        pendingExternallyScheduledJobs.clear();
        for (JobDescriptor job : allJobs) {
            // Creates missing project states, so an external job may bring a new project into the
            // scheduler.
            ProjectSchedulerState projectState = getOrCreateProjectState(job.getProjectName(),
                    rootStorageSystemProvider);
            // Delete and reanalyze jobs bypass the acceptance check and are always scheduled.
            if (!projectState.canAcceptExternalJobs() && !isDeleteOrReanalyze(job)) {
                pendingExternallyScheduledJobs.add(job);
            } else {
                // delete/reanalyze external jobs still can be scheduled
                projectState.scheduleJob(job);
            }
        }
    }

    /**
     * Removes all JobScheduler states for projects that:
     * <ul>
     * <li>are not in the given list of project names
     * <li>are not assigned to any worker
     * <li>do not have any schedulable jobs
     * </ul>
     * The maintenance project state is never removed.
     *
     * @return The list of names of projects whose scheduler state was
     *         removed.
     */
    public List<String> removeUnusedProjectStates(List<String> existingProjects) {
        // Keys from this set are protected from removal.
        Set<String> projects = new HashSet<>(existingProjects);

        // keep the states of projects that still have jobs assigned to workers
        for (JobDescriptor assigned : assignedJobs.values()) {
            if (assigned != null) {
                projects.add(assigned.getProjectName());
            }
        }

        List<String> toDelete = new ArrayList<>();
        for (Map.Entry<String, ProjectSchedulerState> entry : projectStates.entrySet()) {
            // A state is removed only if all three hold: unknown project, no schedulable jobs, not
            // maintenance.
            if (!projects.contains(entry.getKey())
                    && !entry.getValue().hasSchedulableJobs()
                    && !"##maintenance##".equals(entry.getKey())) {
                toDelete.add(entry.getKey());
                LOGGER.info("Removing project scheduler state for project " + entry.getKey());
            }
        }
        // Removal is done after the iteration so the entry set is not modified while being
        // iterated.
        projectStates.keySet().removeAll(toDelete);
        return toDelete;
    }

    /**
     * Informs the relevant {@link ProjectSchedulerState} that it is safe to complete the given job.
     */
    public void completeJob(JobDescriptor job, DeltaIndex deltaIndex, IStorageSystemProvider rootStorageSystemProvider,
            SpecificationLoader specificationLoader) throws TriggerCompilationException, StorageException {
        // Creates the state if it is absent, unlike completeJobWithoutDelta.
        ProjectSchedulerState projectState = getOrCreateProjectState(job.getProjectName(),
                rootStorageSystemProvider);
        projectState.completeJob(job, deltaIndex, rootStorageSystemProvider, specificationLoader);
    }

    /**
     * Adds a list of maintenance jobs to the job queue of the maintenance project, for execution by the workers. All
     * jobs must belong to the maintenance project.
     */
    public void scheduleMaintenanceJobs(List<JobDescriptor> jobs, IStorageSystemProvider storageSystemProvider)
            throws StorageException {
        ProjectSchedulerState projectState = getOrCreateProjectState("##maintenance##",
                storageSystemProvider);
        for (JobDescriptor job : jobs) {
            // Jobs before a failing one have already been scheduled when the assertion fails.
            CCSMAssert.isTrue("##maintenance##".equals(job.getProjectName()),
                    "May only schedule maintenance jobs this way!");
            projectState.scheduleJob(job);
        }
    }

    /**
     * Schedules the externally started triggers, given as pairs of project and trigger, in their projects.
     */
    public void scheduleExternallyStartedTriggers(PairList<String, String> externallyStartedTriggers,
            IStorageSystemProvider storageSystemProvider) throws StorageException {
        for (int i = 0; i < externallyStartedTriggers.size(); ++i) {
            // Each pair is (project name, trigger name). Missing project states are created on the
            // way.
            getOrCreateProjectState(externallyStartedTriggers.getFirst(i), storageSystemProvider)
                    .externallySchedulePeriodicTrigger(externallyStartedTriggers.getSecond(i));
        }
    }

    /** Clears the set of dirty projects. */
    void resetDirtyProjects() {
        // Call this only after the dirty projects have been written, or their changes will not be
        // persisted.
        dirtyProjects.clear();
    }

    /** Returns the names of the projects that were modified since last serialization. */
    public Set<String> getDirtyProjects() {
        // Returns the live set, not a copy; later changes are visible through it.
        return dirtyProjects;
    }

    /** Adds the given project state, replacing any existing state of the same project. */
    void adoptProjectState(ProjectSchedulerState projectState) {
        // Does not mark the project dirty, unlike the other mutating methods.
        projectStates.put(projectState.getProject(), projectState);
    }

}
