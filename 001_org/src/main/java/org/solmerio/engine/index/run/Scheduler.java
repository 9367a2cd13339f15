package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * The {@link IIndexRunnable} responsible for scheduling the trigger jobs. The
 * concrete responsibilities of the scheduler are
 * <ul>
 * <li>To assign jobs to idle workers.</li>
 * <li>To insert the deltas generated from a finished worker task back into the
 * {@link IndexStore}</li>
 * </ul>
 * 
 * On start-up the scheduler attempts to recover its state if there is some
 * available. This is done as follows
 * <ul>
 * <li>Attempt to load the previous {@link SchedulerState} from the
 * {@link WorkerIndex}.</li>
 * <li>If there is a state with a
 * {@link SchedulerState#getLastRefreshed()} from the last half second, we assume
 * there is still a scheduler running. We shut down in that case.</li>
 * <li>Otherwise we continue from the loaded state. The assumption here is that
 * all workers of a previous scheduler also ceased to exist.</li>
 * </ul>
 */
public class Scheduler extends IndexRunnableBase {

	/** Pseudo project name for aggregating maintenance jobs. */
	public static final String MAINTENANCE_PROJECT_NAME = "##maintenance##";

	/**
	 * The number of milliseconds to wait between checks for assignment of new
	 * work.
	 **/
	private static final int ASSIGNMENT_CHECK_MILLI_SECONDS = 100;

	/** Thread responsible for work assignment. */
	private static Thread workAssignmentThread;

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class);

	/** Scheduler state. */
	SchedulerState state = new SchedulerState();

	/** Shutdown lock for keeping and releasing jobs. */
	final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		try {
			// Must run first, because it may replace state, and loadTriggers fills that state.
			loadState();
			loadTriggers();
		} catch (StorageException e) {
			LOGGER.fatal(
					"Shutting down because connection to storage system was lost during start-up: "
							+ e.getMessage(), e);
			ShutdownManager.getInstance().shutdown();
		} catch (TriggerCompilationException e) {
			LOGGER.fatal(
					"Shutting down because triggers did not compile during start-up: "
							+ e.getMessage(), e);
			ShutdownManager.getInstance().shutdown();
		}

		// The threads are started even after a shutdown request; their work is gated by the
		// shutdown lock.
		new PeriodicTriggerThread().start();
		new ScheduledTriggersThread(this).start();
		// Stored in the static field so that notifyWorkAssignmentThread can wake it. Until then,
		// notifying does nothing.
		workAssignmentThread = new WorkAssignmentThread();
		workAssignmentThread.start();
	}

	/** Notify work assignment thread to do work immediately. */
	static void notifyWorkAssignmentThread() {
		if (workAssignmentThread != null) {
			// notify requires holding this monitor. It wakes the timed wait in
			// waitForNotifyFromScheduler.
			synchronized (workAssignmentThread) {
				workAssignmentThread.notify();
			}
		}
	}

	/**
	 * Attempts to load the scheduler state directly from the {@link WorkerIndex}.
	 */
	private void loadState() throws StorageException {
		SchedulerState storedState = workerIndex.retrieveSchedulerState();

		if (storedState == null) {
			// no old state on store, so we just use the freshly initialized state
			return;
		}

		// We check whether there is another scheduler running on the system. To do
		// this, we assume that the previous scheduler wrote within the last 5
		// (assignment) intervals.
		Date schedulerLastActivityTime = new Date(DateUtils.getNow().getTime()
				- 5 * ASSIGNMENT_CHECK_MILLI_SECONDS);
		// With a 100 ms assignment interval, this window is 5 * 100 = 500 ms.
		if (storedState.getLastRefreshed().after(schedulerLastActivityTime)) {
			LOGGER.error("There seems to be another scheduler running!");
			ShutdownManager.getInstance().shutdown();
			return;
		}

		LOGGER.info("Continuing on stored scheduler state.");
		// Swapped in before any thread is started, so no thread holds the old state's lock.
		this.state = storedState;
	}

	/** Loads triggers for all projects. */
	void loadTriggers() throws StorageException, TriggerCompilationException {

		// Projects marked for deletion get no triggers loaded.
		for (String project : determineLiveProjects(projectIndex)) {
			state.getOrCreateProjectState(project).loadTriggers(
					getProjectStorageSystem(project), specLoader,
					IndexUtils.getGlobalPartition(storageSystem));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getProcessName() {
		return "Scheduler";
	}

	/**
	 * Return <code>true</code> iff no trigger that is not a periodic trigger is
	 * currently scheduled for any project or is running on a worker.
	 */
	public boolean noNonperoidicJobsScheduled() throws TriggerCompilationException,
			StorageException {
		// Holding the state lock keeps busy workers and the job queue consistent with each other.
		synchronized (state) {
			if (!state.getBusyWorkers().isEmpty()) {
				return false;
			}

			PairList<JobDescriptor, ITrigger> jobQueue = state
					.getJobQueue(determineLiveProjects(projectIndex));
			for (ITrigger trigger : jobQueue.extractSecondList()) {
				if (!trigger.isPeriodic()) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Returns the set of live project IDs, i.e. IDs of projects not marked for
	 * deletion.
	 */
	static Set<String> determineLiveProjects(ProjectIndex projectIndex)
			throws StorageException {
		// Null entries and deleting projects are dropped; the set removes duplicate IDs.
		return new HashSet<String>(CollectionUtils.filterAndMap(
				projectIndex.getAllEntries().extractSecondList(),
				projectInfo -> projectInfo != null && !projectInfo.isDeleting(),
				ProjectInfo::getId));
	}

	/**
	 * Responsible for assigning jobs to worker.
	 */
	final class WorkAssignmentThread extends Thread {

		/** Initial delay for rescheduling first job in seconds. */
		private static final int INITIAL_RESCHEDULE_DELAY = 10;

		/** Maximum delay for rescheduling a trigger in seconds. (= 1h) */
		private static final int MAX_RESCHEDULE_DELAY = 60 * 60;

		/** Creates the thread. */
		public WorkAssignmentThread() {
			setName("Scheduler WorkAssignmentThread");
			setDaemon(true);
		}

		/** {@inheritDoc} */
		@Override
		public void run() {
			// Runs once, before any scheduling, so leftover assignments are settled first.
			synchronized (state) {
				clearLeftoverWorkerEntries();
			}

			while (true) {
				// Blocks without holding the state lock.
				waitForValidLicense();
				try {
					SchedulerState lockedState = state;
					synchronized (lockedState) {
						// Signal that we are busy, as scheduling (e.g. loading triggers)
						// may take a long time.
						lockedState.beginBusyPhase();
						performScheduling();
						lockedState.beginWaitingPhase();
					}
				} catch (StorageException e) {
					LOGGER.error("Lost connection to store: " + e.getMessage(), e);
					// Storage errors pause and retry. Any other throwable ends this thread for
					// good.
					errorSleep();
				} catch (Throwable t) {
					LOGGER.fatal(
							"Had critical exception in scheduler: " + t.getMessage(), t);
					LOGGER.fatal("Stopping scheduler!");
					return;
				}

				waitForNotifyFromScheduler();
			}
		}

		/** Sleep until the check interval elapsed or {@link #notify()} is called. */
		private void waitForNotifyFromScheduler() {
			try {
				synchronized (this) {
					// Waits at most 100 ms, but returns early when notifyWorkAssignmentThread is
					// called. An interrupt just starts the next round.
					wait(ASSIGNMENT_CHECK_MILLI_SECONDS);
				}
			} catch (InterruptedException e) {
				// noop
			}
		}

		/**
		 * Deletes worker entries. This has to be done on start-up to clean up the
		 * leftovers of the old state and may reclaim or complete the jobs assigned
		 * to these workers.
		 */
		private void clearLeftoverWorkerEntries() {
			try {
				// Includes workers the state thinks are busy, even if their index entry is gone,
				// so their jobs are still settled.
				Set<String> workerIds = new HashSet<>();
				workerIds.addAll(workerIndex.listWorkers().extractFirstList());
				workerIds.addAll(state.getBusyWorkers());

				for (String workerId : workerIds) {
					JobDescriptor job = state.getAssignedJob(workerId);
					JobDescriptor previousJob = workerIndex.getPreviousJob(workerId);

					workerIndex.deleteEntry(workerId);

					// no job assigned, so nothing to reclaim
					if (job == null) {
						continue;
					}

					// if this is the same job as the previous one, just reinsert its
					// deltas and complete the job
					if (previousJob != null && previousJob.hasSameInput(job)) {
						insertNewDeltasFromJob(previousJob);
						state.completeJob(workerId);
					} else {
						// otherwise reclaim the job which will lead to rescheduling
						state.reclaimOrphanedJob(workerId);
					}
				}

			} catch (StorageException | TriggerCompilationException e) {
				// On failure, only a log entry is written; scheduling goes on without the cleanup.
				LOGGER.fatal("Clean up of worker entries failed: " + e.getMessage(), e);
			}
		}

		/** Wait for loading a valid license. */
		private void waitForValidLicense() {
			// Logged once per stretch of missing license, not on every check.
			boolean loggedMissingLicense = false;
			LicenseManager licenseManager = LicenseManager.getInstance();
			while (licenseManager.getLicense() == null
					|| !licenseManager.getLicense().isValid()) {
				if (!loggedMissingLicense) {
					LOGGER.error("No valid license. No analyses will be executed anymore.");
					loggedMissingLicense = true;
				}
				errorSleep();
			}
		}

		/**
		 * Method that combines all necessary actions for performing a single scheduling
		 * step.
		 */
		void performScheduling() throws StorageException, TriggerCompilationException {

			// The whole scheduling step is skipped once shutdown has begun.
			if (!shutdownLock.enterNoShutdownRegion()) {
				// shutdown in progress
				return;
			}

			try {
				// Commands run first, because a forced restart replaces state; the steps that
				// follow then run in the next round under the new state's lock.
				SchedulerState lockedState = state;
				executeSchedulerCommand();
				if (state != lockedState) {
					return;
				}
				scheduleExternallyStartedTriggers();
				// Done before finding free workers, so that workers whose job just finished can
				// get new work in the same step.
				collectCompletedJobs();
				state.integrateExternalJobs(workerIndex.extractExternalJobs());
				state.removeUnusedProjectStates(projectIndex.getAllKeys());
				state.assignJobs(findFreeWorkers(), workerIndex, projectIndex);
				// Persisted last, so the stored snapshot includes this step's assignments.
				refreshAndPersistState();
			} finally {
				shutdownLock.exitNoShutdownRegion();
			}
		}

		/**
		 * Updates the {@link SchedulerState#getLastRefreshed()} and persists the current
		 * state to {@link WorkerIndex}, as well as updating status and job queue.
		 */
		private void refreshAndPersistState() throws StorageException,
				TriggerCompilationException {
			// loadState checks this timestamp against its 500 ms window. Refreshing it about every
			// 100 ms stops a second scheduler from starting.
			state.updateLastRefreshed();
			workerIndex.persistSchedulerState(state);

			Set<String> liveProjects = determineLiveProjects(projectIndex);
			SchedulerStatusSummary summary = new SchedulerStatusSummary(state,
					liveProjects);
			workerIndex.updateSchedulerStatusSummary(summary);
			workerIndex.publishJobQueue(new ArrayList<JobDescriptor>(state.getJobQueue(
					liveProjects).extractFirstList()));

			state.publishProgress(storageSystem, liveProjects);
		}

		/** Execute any scheduler command that are issued by users. */
		private void executeSchedulerCommand() throws StorageException {
			ESchedulerCommand command = workerIndex.removeSchedulerCommand();
			if (command == null) {
				return;
			}

			switch (command) {
			case RELOAD:
				reloadTriggers();
				break;
			case FORCE_RESTART:
				forceRestart();
				break;
			default:
				CCSMAssert.fail("Unknown command: " + command);
			}
		}

		/** Schedule trigger that were started through the UI. */
		private void scheduleExternallyStartedTriggers() throws StorageException {
			PairList<String, String> externalStartedTriggers = workerIndex
					.extractExternallyStartedTriggers();
			if (!externalStartedTriggers.isEmpty()) {
				state.scheduleExternallyStartedTriggers(externalStartedTriggers);
			}
		}

		/** Reload triggers for all projects. */
		private void reloadTriggers() throws StorageException {
			LOGGER.info("Reloading triggers.");
			try {
				// A compile failure is only logged; scheduling goes on.
				Scheduler.this.loadTriggers();
			} catch (TriggerCompilationException e) {
				LOGGER.error("Loading of triggers failed: " + e.getMessage(), e);
			}
		}

		/**
		 * Forcefully restarts the scheduler by deleting all workers and resetting the
		 * state.
		 */
		private void forceRestart() throws StorageException {
			LOGGER.warn("User command requested restart of scheduler. This will cause jobs to be lost!");

			PairList<String, WorkerStatus> workers = workerIndex.listWorkers();
			for (int i = 0; i < workers.size(); i++) {
				workerIndex.deleteEntry(workers.getFirst(i));
				// Completed results are dropped too, so they are not collected later against the
				// fresh state.
				workerIndex.removeCompletedJob(workers.getFirst(i));
			}
			state = new SchedulerState();
		}

		/**
		 * Collects the results from all jobs that are completed.
		 */
		private void collectCompletedJobs() throws StorageException,
				TriggerCompilationException {

			for (String workerId : state.getBusyWorkers()) {

				JobDescriptor job = workerIndex.removeCompletedJob(workerId);
				if (job != null) {
					LOGGER.debug("Completed job " + job + " at worker " + workerId);
					completeJob(job, workerId);
				}
			}
		}

		/**
		 * If the completion state of the passed completed job is
		 * {@link JobDescriptor#getState() COMPLETED_WITH_ERROR} and the trigger is to be
		 * rescheduled in this case, reschedule it. Returns <code>true</code> iff the job
		 * was rescheduled.
		 */
		private boolean rescheduleIfFailed(JobDescriptor job, JobDescriptor inputJob)
				throws TriggerCompilationException {

			ITrigger trigger = state.getOrCreateProjectState(job.getProjectName())
					.getTrigger(job);

			if (job.getState() == JobDescriptor.EJobState.COMPLETED_WITH_ERROR
					&& trigger.isRescheduleOnError()) {
				// Backoff: 10 s on the first failure, then doubled each time (20, 40, ...). For
				// example, 2400 gives min(3600, 4800) = 3600.
				int delay = INITIAL_RESCHEDULE_DELAY;
				if (trigger.getRescheduleDelaySeconds() > 0) {
					// multiply by two until maximum delay
					delay = Math.min(MAX_RESCHEDULE_DELAY,
							2 * trigger.getRescheduleDelaySeconds());
				}
				trigger.setRescheduleDelaySeconds(delay);

				// The input job is requeued. Its input deltas survive because this returns before
				// they are deleted.
				state.getOrCreateProjectState(job.getProjectName()).scheduleJob(inputJob);
				return true;
			}

			// A success, or a failure that is not rescheduled, resets the backoff.
			trigger.setRescheduleDelaySeconds(0);
			return false;
		}

		/**
		 * Transfers a completed job and integrates it into the scheduler state.
		 */
		private void completeJob(JobDescriptor job, String workerId)
				throws StorageException, TriggerCompilationException {

			// Releases the worker and returns the job it was given as input.
			JobDescriptor inputJob = state.completeJob(workerId);

			if (rescheduleIfFailed(job, inputJob)) {
				return;
			}

			// we first delete only the input deltas
			for (String delta : inputJob.getInputDeltaNames()) {
				// A delta is deleted only once no other job still needs it.
				if (state.isUnusedDelta(delta)) {
					deltaIndex.removeValue(delta);
				}
			}

			// if the job is completed with unrecoverable error, we skip any further
			// steps for the job
			if (job.getState() == JobDescriptor.EJobState.COMPLETED_WITH_UNRECOVERABLE_ERROR) {
				// Input deltas are already gone; the job adds no output and is not retried.
				return;
			}

			state.completeJob(job, deltaIndex, storageSystem, specLoader);

			if (job.getOutputDeltaNames().isEmpty()) {
				// if the job completed without any deltas, then we mark the trigger as
				// exhausted; privileged jobs are never marked as exhausted
				if (job.getTriggerType() != ETriggerType.PRIVILEGED) {
					// A trigger that produced no deltas is marked exhausted.
					state.markAsExhausted(job.getProjectName(), job.getTriggerName());
				}
				return;
			}
			insertNewDeltasFromJob(job);
		}

		/**
		 * Inserts all new deltas produced by the completed job.
		 */
		private void insertNewDeltasFromJob(JobDescriptor job)
				throws TriggerCompilationException, StorageException {
			PairList<String, String> deltaNames = job.getOutputDeltaNames();
			for (int i = 0; i < deltaNames.size(); i++) {
				String store = deltaNames.getFirst(i);
				String deltaId = deltaNames.getSecond(i);
				state.insertNewDeltaFromJob(job, store, deltaId);
				// An output delta that no job uses is deleted right after it is inserted.
				if (state.isUnusedDelta(deltaId)) {
					deltaIndex.removeValue(deltaId);
				}
			}
		}

		/** Returns workers that are currently not used. */
		private List<String> findFreeWorkers() throws StorageException {
			List<String> freeWorkers = new ArrayList<>();
			PairList<String, WorkerStatus> workers = workerIndex.listWorkers();

			// a worker that has not refreshed within 75 seconds is assumed to be gone.
			Date unresponsive = new Date(DateUtils.getNow().getTime() - 75000);

			for (int i = 0; i < workers.size(); i++) {

				if (workers.getSecond(i).getLastRefreshed().before(unresponsive)) {
					String workerId = workers.getFirst(i);
					LOGGER.warn("Deleting unresponsive worker: " + workerId + " - "
							+ workers.getSecond(i));
					workerIndex.deleteEntry(workerId);

					if (state.reclaimOrphanedJob(workerId)) {
						LOGGER.warn("Attempting to reschedule orphaned job from "
								+ workerId);
					}
				} else if (workers.getSecond(i).getJobName() == null
						&& !state.isWorkerAssigned(workers.getFirst(i))) {
					freeWorkers.add(workers.getFirst(i));
				}
			}
			return freeWorkers;
		}

	}

	/** Thread calling all periodic triggers for all projects once per second. */
	private final class PeriodicTriggerThread extends Thread {

		/** The number of seconds that this thread was running. */
		private long seconds = 0;

		/** Creates the thread. */
		public PeriodicTriggerThread() {
			setName("Scheduler PeriodicTriggerThread");
			setDaemon(true);
		}

		/** {@inheritDoc} */
		@Override
		public void run() {
			while (true) {
				// seconds counts loop rounds, not wall time. Work time adds to each one-second
				// sleep, so the count drifts behind the clock.
				doExecute(seconds);
				seconds++;
				ThreadUtils.sleep(1000);
			}
		}

		/**
		 * Perform the actual work.
		 */
		private void doExecute(long seconds) {
			// Same lock order as the other threads: state lock first, then the shutdown region.
			synchronized (state) {
				if (!shutdownLock.enterNoShutdownRegion()) {
					return;
				}

				try {
					state.beginBusyPhase();
					LOGGER.debug("Scheduling periodic jobs");
					state.schedulePeriodicJobs(seconds);
				} finally {
					state.beginWaitingPhase();
					shutdownLock.exitNoShutdownRegion();
				}
			}
		}
	}
}
