package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.performance.GlobalPerformanceIndex;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Scheduler main module. The {@link WorkAssignmentThread} pulls jobs from the
 * different queues and does assignment to workers.
 * 
 * The scheduler maintains its state persistently so that it can recover from a
 * crash by simply resuming from the saved state.
 */
public class Scheduler extends IndexRunnableBase {

	/**
	 * Name of pseudo-project that is used by the scheduler. Gets used in some
	 * places where normally a project name is expected.
	 */
	public static final String MAINTENANCE_PROJECT_NAME = "##maintenance##";

	/** Message broadcast that is published to wake up the scheduler thread. */
	public static final String WAITING_SCHEDULER_INTERRUPT_MESSAGE = "waiting-scheduler-wakeup";

	/** Branches that start with this string are treated as ignored. */
	public static final String IGNORED_BRANCHES_PREFIX = "-ignored-";

	/** Number of milliseconds to wait between assignment checks. */
	private static final int ASSIGNMENT_CHECK_MILLI_SECONDS = 100;

	/** Number of milliseconds between status update messages (for UI). */
	private static final int REPORTING_INTERVAL_MILLI_SECONDS = 1000;

	/**
	 * Number of milliseconds between full status queries of remote workers.
	 * In between, only the status of the already known workers is queried.
	 */
	private static final int WORKER_SCAN_INTERVAL_MILLI_SECONDS = 5000;

	/** Thread that takes care of worker assignments. */
	private WorkAssignmentThread workAssignmentThread;

	/** True if a wake-up notification for the scheduler is pending. */
	private boolean pendingNotifications = false;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Performance log index. */
	private GlobalPerformanceIndex performanceIndex;

	/** Currently collected performance metrics. */
	private PerformanceMetricsIndex performanceMetricsIndex;

	/**
	 * Scheduler internal state. <b>Always lock this before accessing</b>.
	 */
	/* package */SchedulerState state = new SchedulerState();

	/** Cache of live projects. */
	private Set<String> liveProjects = new HashSet<>();

	/**
	 * The list of live projects is invalid (usually because a project was
	 * added, removed or changed its live status).
	 */
	private boolean liveProjectsInvalid = false;

	/** Helper object to synchronize the shutdown. */
	/* package */final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

	/**
	 * Information about the heart beat times as sent over from the workers,
	 * i.e. when did the worker last send some sort of notification. This is a
	 * mapping of workerId to the local time the heart beat was received. The
	 * heart beat is not persisted but is only used during a "lifetime" of the
	 * scheduler (it is lost when the scheduler goes down).
	 * 
	 * The heart beat is used to keep workers from being treated as
	 * unresponsive while they still notify the scheduler.
	 */
	private final Map<String, Date> lastWorkerHeartBeats = new HashMap<>();

	/** Next command to be executed waiting to be executed. */
	private ESchedulerCommand nextCommandToExecute;

	/** Lock for the command to avoid concurrent modifications. */
	private final Object nextCommandToExecuteLock = new Object();

	/** External start trigger waiting to be scheduled. */
	private final PairList<String, String> externallyStartedProjectAndTrigger = new PairList<>();

	/**
	 * Externally scheduled jobs waiting to be incorporated into scheduler
	 * state: list of message ID and job descriptor.
	 */
	private final PairList<String, JobDescriptor> externallyScheduledJobs = new PairList<>();

	/**
	 * Flag that indicate to acknowledge receipt of external jobs. Just used in
	 * tests.
	 */
	/* package */boolean testModeAutoAcknowledge = false;

	/** Checks whether the given branch is to be ignored. */
	public static boolean isOnIgnoredBranch(CommitDescriptor commit) {
		return commit.getBranchName().startsWith(IGNORED_BRANCHES_PREFIX);
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		try {
			loadState();
			updateLiveProjectsAndLoadTriggers();
		} catch (StorageException e) {
			// Storage or trigger failures request a shutdown, but the threads below are still
			// started.
			LOGGER.fatal("Shutting down because connection to storage system was lost during start-up: "
					+ e.getMessage(), e);
			ShutdownManager.getInstance().shutdown();
		} catch (TriggerCompilationException e) {
			LOGGER.fatal("Shutting down because triggers did not compile during start-up: " + e.getMessage(), e);
			ShutdownManager.getInstance().shutdown();
		}

		new PeriodicTriggerThread().start();
		new ScheduledTriggersThread(this).start();

		workAssignmentThread = new WorkAssignmentThread();
		workAssignmentThread.start();

		registerMessageListeners();
	}

	/** Registers message listeners. Factored out for testing. */
	/* package */void registerMessageListeners() {
		messageBroker.registerListener(WAITING_SCHEDULER_INTERRUPT_MESSAGE, x -> notifyWorkAssignmentThread());
		messageBroker.registerListener(ProjectIndex.ALIAS_CACHE_CHANNEL, x -> liveProjectsInvalid = true);
		messageBroker.registerListener("worker-heart-beat", this::receiveWorkerHeartBeat);
		messageBroker.registerListener("scheduler-commands", this::receiveSchedulerCommand);
		messageBroker.registerListener("scheduler-external-trigger", this::receiveExternalTrigger);
		messageBroker.registerListener("scheduler-external-job-send", this::receiveExternalJob);
	}

	/** receives external job. */
	private void receiveExternalJob(String message) {
		Pair<String, JobDescriptor> idAndJob = SchedulerCommunicator.splitExternalJobMessage(message);
		if (idAndJob != null) {
			synchronized (externallyScheduledJobs) {
				externallyScheduledJobs.add(idAndJob.getFirst(), idAndJob.getSecond());
			}

			if (testModeAutoAcknowledge) {
				// test-API
				messageBroker.sendMessage("scheduler-external-job-ack", idAndJob.getFirst());
			}
		}
	}

	/**
	 * Receives external trigger from communication channel.
	 */
	private void receiveExternalTrigger(String message) {
		Pair<String, String> projectAndTrigger = SchedulerCommunicator.splitExternalTriggerMessage(message);
		synchronized (externallyStartedProjectAndTrigger) {
			externallyStartedProjectAndTrigger.add(projectAndTrigger.getFirst(), projectAndTrigger.getSecond());
		}
	}

	/**
	 * Receives command from communication channel.
	 */
	private void receiveSchedulerCommand(String commandString) {
		ESchedulerCommand command = EnumUtils.valueOf(ESchedulerCommand.class, commandString);
		synchronized (nextCommandToExecuteLock) {
			// FORCE_RESTART cannot be overwritten by a later command before it is executed; other
			// commands replace each other, so only the last one survives.
			if (nextCommandToExecute != ESchedulerCommand.FORCE_RESTART) {
				nextCommandToExecute = command;
			}
		}
	}

	/** Receives the heart beats from the worker(s) for processing. */
	/* package */void receiveWorkerHeartBeat(String workerString) {
		// NOTE: we always get the current date here, as clock difference
		// between machines should be negligible and we can use the local time
		// in the implementation (scheduler in separate time-zone is not
		// supported)
		Date now = DateUtils.getNow();

		synchronized (lastWorkerHeartBeats) {
			// the message can contain multiple comma-separated worker ids
			for (String workerId : workerString.split(",")) {
				lastWorkerHeartBeats.put(workerId, now);
			}
		}
	}

	/** Initializes the internal storage. */
	@Override
	/* package */void setRootStorageSystem(IStorageSystemProvider storageSystem) throws StorageException {
		super.setRootStorageSystem(storageSystem);

		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(storageSystem);
		performanceIndex = globalPartition.openGlobalIndex(GlobalPerformanceIndex.class, null);

		performanceMetricsIndex = globalPartition.openGlobalIndex(PerformanceMetricsIndex.class, null);

	}

	/** Wakes up the waiting scheduler thread if it is present. */
	private void notifyWorkAssignmentThread() {
		if (workAssignmentThread != null) {
			// synchronize on workAssignmentThread to avoid the notification
			// being executed between the check of pendingNotifications and the
			// wait() call.
			synchronized (workAssignmentThread) {
				pendingNotifications = true;
				workAssignmentThread.notify();
			}
		}
	}

	/**
	 * Loads the scheduler state from the database. If no state can be found,
	 * the current state is kept.
	 */
	private void loadState() throws StorageException {
		SchedulerState storedState = workerIndex.getSchedulerInformationAccess().retrieveState();

		if (storedState == null) {
			// no state in DB store, nothing to load
			return;
		}

		// In case the previous scheduler was shut down or crashed less than 0.5
		// seconds before the current scheduler was started, the last refresh
		// timestamp will be younger than this. Note that we can treat this
		// border case as being start regularly, since the only problems this
		// can cause are
		// * tasks for being run twice
		// * previous job not recognized as "heart-beating (still active)"
		// That means that shortly after a scheduler crash a second scheduler
		// can be started without checking whether any other one is running
		Date schedulerLastActivityTime = new Date(DateUtils.getNow().getTime() - 500);

		if (storedState.getLastRefreshed().after(schedulerLastActivityTime)) {
			LOGGER.error("There seems to be another scheduler running!");
			ShutdownManager.getInstance().shutdown();
			return;
		}

		LOGGER.info("Continuing on stored scheduler state.");
		state = storedState;
	}

	/** Updates the set of live projects and loads triggers. */
	/* package */void updateLiveProjectsAndLoadTriggers() throws StorageException, TriggerCompilationException {
		liveProjects = determineLiveProjects(projectIndex);

		for (String project : liveProjects) {
			try {
				state.getOrCreateProjectState(project, storageSystemProvider).loadTriggers(
						getProjectStorageSystem(project), specLoader, IndexUtils.getGlobalPartition(storageSystemProvider));
			} catch (SchemaNotFoundException e) {
				LOGGER.error("Lost connection to storage system during project state update", e);
			}
		}
	}

	/**
	 * True if non-periodic jobs are scheduled (queued or executing).
	 */
	public boolean nonperiodicJobsScheduled() throws TriggerCompilationException {
		synchronized (state) {
			if (!state.getBusyWorkers().isEmpty()) {
				return true;
			}
			for (ITrigger trigger : state.getJobQueueTriggers(liveProjects)) {
				if (!trigger.isPeriodic()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Determines set of live projects from project index.
	 */
	public static Set<String> determineLiveProjects(ProjectIndex projectIndex) throws StorageException {
		return new HashSet<>(CollectionUtils.filterAndMap(projectIndex.getAllEntries().extractSecondList(),
				Scheduler::isLiveProject, ProjectInfo::getId));
	}

	/**
	 * Determines whether a project index entry corresponds to a live project.
	 */
	private static boolean isLiveProject(ProjectInfo projectInfo) {
		return projectInfo != null && !projectInfo.isDeletingOrReanalyzing();
	}

	/**
	 * Logs performance details of certain operations.
	 * 
	 * @param name
	 *            name of operation
	 * @param startTime
	 *            start time of operation
	 */
	private void logPerformanceDetails(String name, long startTime) {
		if (!Worker.LOG_PERFORMANCE_DETAILS) {
			return;
		}

		PerformanceDetailEntry entry = new PerformanceDetailEntry(EAnalysisState.HISTORY_ANALYSIS, name,
				MAINTENANCE_PROJECT_NAME, "Scheduler", null, startTime, System.currentTimeMillis() - startTime, 0, 0,
				0);
		try {
			performanceIndex.addDetailEntry(entry);
		} catch (StorageException e) {
			LOGGER.warn(e);
		}
	}

	/** Thread that takes care of scheduling. */
	final class WorkAssignmentThread extends ShutdownManagerAwareThread {

		/** Initial reschedule delay. */
		private static final int INITIAL_RESCHEDULE_DELAY = 10;

		/** Maximum reschedule delay (1 hour). */
		private static final int MAX_RESCHEDULE_DELAY = 60 * 60;

		/** Timestamp of last status update. */
		private long lastStatusUpdate = 0;

		/** Timestamp of last full status scan. */
		private long lastWorkerScan = 0;

		/** Cached list of known workers. */
		private List<String> knownWorkersIds;

		/** Constructor. */
		public WorkAssignmentThread() {
			setName("Scheduler WorkAssignmentThread");
			setDaemon(true);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * Override run() to clean up leftover worker entries before the first
		 * scheduling run executes.
		 */
		@Override
		public void run() {
			// This runs once before the loop starts and holds the state lock, so no scheduling
			// pass can see the leftover assignments.
			synchronized (state) {
				clearLeftoverWorkerEntries();
			}
			super.run();
		}

		/**
		 * {@inheritDoc}
		 * 
		 * Scheduling loop.
		 */
		@Override
		public void loop() {
			waitForValidLicense();

			try {
				SchedulerState lockedState = state;
				synchronized (lockedState) {
					lockedState.beginBusyPhase();
					// The flag is cleared inside the busy phase, so a wake-up that arrives during
					// this pass keeps it set and skips the next wait.
					pendingNotifications = false;

					performScheduling();

					lockedState.beginWaitingPhase();
				}
			} catch (StorageException e) {
				LOGGER.error("Lost connection to store: " + e.getMessage(), e);
				errorSleep();
			} catch (Throwable t) {
				// We explicitly want to get all the way out here, after
				// logging the error. This is the main thread of the scheduler.
				// Without it, nothing happens anymore.
				LOGGER.fatal("Had critical exception in scheduler: " + t.getMessage(), t);
				LOGGER.fatal("Stopping scheduler!");
				return;
			}

			waitForNotifyFromScheduler();
		}

		/** Sleeps for a very short period. */
		private void waitForNotifyFromScheduler() {
			// If a notification arrived while scheduling, the next pass starts without waiting.
			if (pendingNotifications) {
				return;
			}

			try {
				// the timeout here is mainly for the case where we missed a
				// notify that should have happened
				synchronized (this) {
					// The 100 ms timeout means a lost notify delays the next pass by at most that
					// long.
					wait(ASSIGNMENT_CHECK_MILLI_SECONDS);
				}
			} catch (InterruptedException e) {
				// ignored; the next scheduling run follows immediately
			}
		}

		/**
		 * Clears worker entries left over from a previous run, completing or
		 * reclaiming the jobs assigned to these workers.
		 */
		private void clearLeftoverWorkerEntries() {
			try {
				// get set of worker ids, combine those that are known as
				// "running" from storage and those where the scheduler
				// knows a job was assigned (but never received)
				Set<String> workerIds = new HashSet<>(
						workerIndex.getWorkerStatusAccess().listWorkers().extractFirstList());
				// Busy workers from the state are added because a job may have been assigned to a
				// worker that never picked it up and so has no status entry.
				workerIds.addAll(state.getBusyWorkers());

				for (String workerId : workerIds) {
					JobDescriptor job = state.getAssignedJob(workerId);
					JobDescriptor previousJob = workerIndex.getJobAssignmentAccess().getPreviousJob(workerId);

					if (job == null) {
						// the scheduler has no job assigned to this worker,
						// nothing to do at this point
						continue;
					}
					// If the stored previous job has the same input, the worker finished it before
					// the restart, so its deltas are taken over and nothing is recomputed;
					// otherwise the job is handed back to be scheduled again.
					if (previousJob != null && previousJob.hasSameInput(job)) {
						// Treat the job as if it had been executed normally.
						insertNewDeltasFromJob(previousJob);
						state.completeJob(workerId);
					} else {
						state.reclaimOrphanedJob(workerId, liveProjects);
					}
				}

				// do not assign any of these workers in this cleanup pass
				workerIndex.getWorkerStatusAccess().deleteAllEntries();

				// any logged job assignment is discarded as well
				workerIndex.getJobAssignmentAccess().deleteAllEntries();
			} catch (StorageException e) {
				LOGGER.fatal("Clean up of worker entries failed: " + e.getMessage(), e);
			}
		}

		/**
		 * Loops until there is a valid license and logs an error if there is
		 * not.
		 */
		private void waitForValidLicense() {
			boolean loggedMissingLicense = false;
			LicenseManager licenseManager = LicenseManager.getInstance();
			// The loop polls without end while there is no valid license and logs only once, so
			// scheduling stops until a valid license is present.
			while (licenseManager.getLicense() == null || !licenseManager.getLicense().isValid()) {
				if (!loggedMissingLicense) {
					LOGGER.error("No valid license. No analyses will be executed anymore.");
					loggedMissingLicense = true;
				}
				errorSleep();
			}
		}

		/**
		 * Perform scheduling step: assign all possible unassigned jobs to
		 * workers.
		 */
		/* package */void performScheduling() throws StorageException, TriggerCompilationException {
			// NOTE: this thread should take validly held shutdown locks into
			// account. This is a bit difficult here, since this thread can
			// sleep. While it's sleeping, the lock must be free'd. The moment
			// it is out of sleep, it must be re-obtained.
			// Since we do not know where the sleeping will occur, we only check
			// here, whether a shutdown has been requested and exit early.
			if (!shutdownLock.enterNoShutdownRegion()) {
				return;
			}
			try {
				long start = System.currentTimeMillis();

				// The cache is rebuilt lazily on the scheduler thread, because the listener only
				// sets the invalid flag.
				if (liveProjectsInvalid) {
					liveProjects = determineLiveProjects(projectIndex);
					liveProjectsInvalid = false;
				}

				state.resetDirtyProjects();

				// A forced restart replaces state; the steps that follow then run in the next pass
				// under the new state's lock.
				SchedulerState lockedState = state;
				executeSchedulerCommand();
				if (state != lockedState) {
					return;
				}

				scheduleExternallyStartedTriggers();

				collectCompletedJobs();

				integrateExternallyScheduledJobs();

				// The removed project names are kept so that persisting the state can delete their
				// stored entries.
				List<String> removedProjects = state.removeUnusedProjectStates(projectIndex.getAllKeys());

				PairList<String, WorkerStatus> allWorkers = getAllWorkers();
				// The workers listed here are the same ones passed to the persistence step, so the
				// metrics describe the workers that were just assigned.
				state.assignJobs(findFreeWorkers(allWorkers), workerIndex, liveProjects, storageSystemProvider,
						messageBroker);
				logPerformanceDetails("WorkAssignment-schedule", start);

				start = System.currentTimeMillis();
				refreshAndPersistState(removedProjects, allWorkers);

				logPerformanceDetails("WorkAssignment-persist", start);
			} finally {
				shutdownLock.exitNoShutdownRegion();
			}
		}

		/** Incorporates external scheduled jobs into internal state. */
		private void integrateExternallyScheduledJobs() throws StorageException {
			// Jobs are acknowledged only after they have been integrated, and the list is cleared
			// under the same lock, so a job received meanwhile is neither lost nor acknowledged
			// twice.
			synchronized (externallyScheduledJobs) {
				state.integrateExternalJobs(externallyScheduledJobs, storageSystemProvider);

				externallyScheduledJobs.forEach(
						(id, job) -> messageBroker.sendMessage("scheduler-external-job-ack", id));
				externallyScheduledJobs.clear();
			}
		}

		/**
		 * Returns list of all workers in the form of first a list of worker ids
		 * and then a list of the corresponding worker status objects.
		 */
		private PairList<String, WorkerStatus> getAllWorkers() throws StorageException {
			long now = System.currentTimeMillis();
			// Between full scans, only the statuses of the cached ids are fetched, which avoids
			// listing every worker on each 100 ms pass.
			if ((now - lastWorkerScan <= WORKER_SCAN_INTERVAL_MILLI_SECONDS)
					&& !CollectionUtils.isNullOrEmpty(knownWorkersIds)) {
				List<WorkerStatus> status = workerIndex.getWorkerStatusAccess().getWorkerStatus(knownWorkersIds);
				PairList<String, WorkerStatus> result = new PairList<>();

				// The status list is read by index, so it must line up position for position with
				// knownWorkersIds; a null entry means the worker has no status row anymore and is
				// dropped from the result.
				for (int i = 0; i < knownWorkersIds.size(); i++) {
					if (status.get(i) != null) {
						result.add(knownWorkersIds.get(i), status.get(i));
					}
				}

				return result;
			}

			PairList<String, WorkerStatus> allWorkers = workerIndex.getWorkerStatusAccess().listWorkers();
			knownWorkersIds = allWorkers.extractFirstList();
			lastWorkerScan = now;
			return allWorkers;
		}

		/** Persists the state and status summary. */
		private void refreshAndPersistState(List<String> removedProjects, PairList<String, WorkerStatus> allWorkers)
				throws StorageException {
			WorkerIndex.SchedulerInformationAccess informationAccess = workerIndex.getSchedulerInformationAccess();

			long current = System.currentTimeMillis();
			if (current - lastStatusUpdate >= REPORTING_INTERVAL_MILLI_SECONDS) {
				lastStatusUpdate = current;

				informationAccess.updateStatusSummary(new SchedulerStatusSummary(state, liveProjects));

				performanceMetricsIndex.recordMetrics(current, state, liveProjects, allWorkers.extractSecondList());
			}

			// Progress is published only for dirty projects that are still live.
			state.publishProgress(storageSystemProvider, performanceMetricsIndex,
					CollectionUtils.intersectionSet(liveProjects, state.getDirtyProjects()));
			// The refresh timestamp is written with every pass, and loadState uses it to detect a
			// second running scheduler.
			state.updateLastRefreshed();
			informationAccess.persistState(state, removedProjects);
		}

		/**
		 * Executes current command. Resets the pending command before
		 * execution.
		 */
		private void executeSchedulerCommand() throws StorageException {
			ESchedulerCommand command;
			// The command is taken and cleared atomically, so a command received during execution
			// waits for the next pass.
			synchronized (nextCommandToExecuteLock) {
				command = nextCommandToExecute;
				nextCommandToExecute = null;
			}

			if (command == null) {
				return;
			}

			switch (command) {
			case RELOAD:
				reloadTriggers();
				return;
			case FORCE_RESTART:
				forceRestart();
				return;
			default:
				CCSMAssert.fail("Unknown command: " + command);
				return;
			}
		}

		/**
		 * Schedules jobs triggered from external source and clears array
		 * afterwards.
		 */
		private void scheduleExternallyStartedTriggers() throws StorageException {
			synchronized (externallyStartedProjectAndTrigger) {
				if (!externallyStartedProjectAndTrigger.isEmpty()) {
					state.scheduleExternallyStartedTriggers(externallyStartedProjectAndTrigger, storageSystemProvider);
				}
				externallyStartedProjectAndTrigger.clear();
			}
		}

		/** Reloads triggers. */
		private void reloadTriggers() throws StorageException {
			LOGGER.info("Reloading triggers.");
			try {
				updateLiveProjectsAndLoadTriggers();
			} catch (TriggerCompilationException e) {
				LOGGER.error("Loading of triggers failed: " + e.getMessage(), e);
			}
		}

		/** Restarts the scheduler by clearing all state. */
		private void forceRestart() throws StorageException {
			LOGGER.warn("User command requested restart of scheduler. This will cause jobs to be lost!");
			workerIndex.getWorkerStatusAccess().deleteAllEntries();
			workerIndex.getJobAssignmentAccess().deleteAllEntries();

			// reset the state (should be done last)
			state = new SchedulerState();
		}

		/**
		 * Finds completed jobs and integrates results into state.
		 */
		private void collectCompletedJobs() throws StorageException, TriggerCompilationException {
			List<String> busyWorkers = state.getBusyWorkers();
			List<JobDescriptor> jobs = workerIndex.getJobAssignmentAccess().removeCompletedJobs(busyWorkers);

			// removeCompletedJobs returns one entry per busy worker in the same order; a null
			// entry means that worker has not finished yet.
			for (int i = 0; i < busyWorkers.size(); i++) {
				if (jobs.get(i) != null) {
					LOGGER.debug("Completed job " + jobs.get(i) + " at worker " + busyWorkers.get(i));
					completeJob(jobs.get(i), busyWorkers.get(i));
				}
			}
		}

		/**
		 * Reschedules job if delay reschedule is activated on failed-state.
		 */
		private boolean rescheduleIfFailed(JobDescriptor job, JobDescriptor inputJob)
				throws TriggerCompilationException, StorageException {
			ITrigger trigger = state.getOrCreateProjectState(job.getProjectName(), storageSystemProvider)
					.getTrigger(job);
			// Any outcome other than a reschedulable error resets the back-off, so the next
			// failure starts again at the initial delay.
			if (job.getState() != JobDescriptor.EJobState.COMPLETED_WITH_ERROR
					|| !trigger.isRescheduleOnError()) {
				trigger.setRescheduleDelaySeconds(0);
				return false;
			}

			// The delay doubles on each consecutive failure and is capped at one hour: 10, 20, 40
			// ... 2560 seconds, then 3600 from the ninth failure on.
			int delay = INITIAL_RESCHEDULE_DELAY;
			if (trigger.getRescheduleDelaySeconds() > 0) {
				delay = Math.min(MAX_RESCHEDULE_DELAY, 2 * trigger.getRescheduleDelaySeconds());
			}

			trigger.setRescheduleDelaySeconds(delay);
			// The original input job is queued again instead of the returned job, so the retry
			// runs on the same input deltas.
			state.getOrCreateProjectState(job.getProjectName(), storageSystemProvider).scheduleJob(inputJob);
			return true;
		}

		/**
		 * Completes a job and adds it to the scheduler state.
		 */
		private void completeJob(JobDescriptor job, String workerId) throws StorageException,
				TriggerCompilationException {
			// The worker's assignment is released before any reschedule check, so the input job
			// returned here can be queued again by rescheduleIfFailed.
			JobDescriptor inputJob = state.completeJob(workerId);

			if (rescheduleIfFailed(job, inputJob)) {
				return;
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(
						"Completed job: " + job + " (" + job.getInputDeltaNames() + " -> " + job.getOutputDeltaNames());
				LOGGER.debug("Original input job: " + inputJob + " (" + inputJob.getInputDeltaNames() + " -> "
						+ inputJob.getOutputDeltaNames());
			}

			// Remove unused input deltas from the database
			for (String delta : inputJob.getInputDeltaNames()) {
				if (state.isUnusedDelta(delta)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Removing unused input delta: " + delta);
					}

					deltaIndex.removeValue(delta);
				}
			}

			if (job.getState() == JobDescriptor.EJobState.COMPLETED_WITH_UNRECOVERABLE_ERROR) {
				// jobs with unrecoverable errors are not rescheduled
				return;
			}

			// A job without output deltas still has to be marked complete so that its trigger is
			// not left waiting on it.
			if (job.getOutputDeltaNames().isEmpty()) {
				state.completeJobWithoutDelta(job);
			} else {
				insertNewDeltasFromJob(job);
			}

			state.completeJob(job, deltaIndex, storageSystemProvider, specLoader);
		}

		/**
		 * Inserts new deltas created by job into state.
		 */
		private void insertNewDeltasFromJob(JobDescriptor job) throws StorageException {
			PairList<String, String> deltaNames = job.getOutputDeltaNames();
			for (int i = 0; i < deltaNames.size(); i++) {
				String store = deltaNames.getFirst(i);
				String deltaId = deltaNames.getSecond(i);
				state.insertNewDeltaFromJob(job, store, deltaId, storageSystemProvider);

				// Remove newly created delta if it is unused right away.
				if (state.isUnusedDelta(deltaId)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Removing unused output delta: " + deltaId);
					}

					deltaIndex.removeValue(deltaId);
				}
			}
		}

		/**
		 * Finds free workers. Unresponsive workers are deleted and their jobs
		 * reclaimed.
		 */
		private List<String> findFreeWorkers(PairList<String, WorkerStatus> allWorkers) throws StorageException {
			List<String> freeWorkers = new ArrayList<>();
			// The default threshold is 25 seconds; with a local worker component it is 24 hours.
			long unresponsiveThreshold = 25000;
			if (EStartableComponent.WORKER.isEnabled()) {
				// allow a much longer unresponsive period if the worker
				// component is enabled
				unresponsiveThreshold = DateUtils.hoursToMilliseconds(24);
			}

			Date unresponsive = new Date(DateUtils.getNow().getTime() - unresponsiveThreshold);
			for (int i = 0; i < allWorkers.size(); i++) {

				WorkerStatus workerStatus = allWorkers.getSecond(i);

				if (workerStatus == null) {
					LOGGER.error("Encountered unexpected null value for workerStatus");
					continue;
				}

				if (isUnresponsive(workerStatus, unresponsive)) {
					String workerId = allWorkers.getFirst(i);
					LOGGER.warn("Deleting unresponsive worker: " + workerId + " - " + workerStatus);
					workerIndex.getWorkerStatusAccess().deleteEntry(workerId);
					workerIndex.getJobAssignmentAccess().deleteEntries(workerId);
					// The worker's entries are deleted before its job is reclaimed, so it cannot
					// report a result for a job that has been queued again.
					if (state.reclaimOrphanedJob(workerId, liveProjects)) {
						LOGGER.warn("Attempting to reschedule orphaned job from " + workerId);
					}
					continue;
				}

				// Workers that are busy by their status, or already assigned in the state but not
				// yet started, are not handed out again.
				if (workerStatus.getJobName() == null && !state.isWorkerAssigned(allWorkers.getFirst(i))) {
					freeWorkers.add(allWorkers.getFirst(i));
				}
			}
			return freeWorkers;
		}

		/**
		 * True if the worker has neither refreshed its status nor sent a heart
		 * beat since the given threshold.
		 */
		private boolean isUnresponsive(WorkerStatus workerStatus, Date unresponsiveThreshold) {
			// A worker counts as alive if either its stored status or a received heart beat is
			// newer than the threshold.
			if (workerStatus.getLastRefreshed().after(unresponsiveThreshold)) {
				return false;
			}

			// worker does not look alive, check the heart-beats
			synchronized (lastWorkerHeartBeats) {
				Date heartBeatDate = lastWorkerHeartBeats.get(workerStatus.getWorkerId());
				return heartBeatDate == null || heartBeatDate.before(unresponsiveThreshold);
			}
		}
	}

	/** Thread to start periodic triggers. */
	private final class PeriodicTriggerThread extends ShutdownManagerAwareThread {

		/** Number of seconds since startup. */
		private long seconds = 0;

		/** Constructor. */
		public PeriodicTriggerThread() {
			setName("Scheduler PeriodicTriggerThread");
			setDaemon(true);
		}

		/** {@inheritDoc} */
		@Override
		public void loop() {
			// The counter counts passes, not real time: each pass sleeps one second on top of its
			// own run time.
			doExecute(seconds);
			seconds += 1;

			ThreadUtils.sleep(REPORTING_INTERVAL_MILLI_SECONDS);
		}

		/** Execute a run */
		private void doExecute(long seconds) {
			synchronized (state) {
				// The state lock is taken first, so a shutdown cannot start between the check and
				// the busy phase.
				if (!shutdownLock.enterNoShutdownRegion()) {
					// a shutdown is in progress, do NOT take action anymore
					return;
				}
				try {
					long start = System.currentTimeMillis();
					state.beginBusyPhase();

					LOGGER.debug("Scheduling periodic jobs");
					state.schedulePeriodicJobs(seconds);
					logPerformanceDetails("PeriodicTriggers", start);

				} finally {
					state.beginWaitingPhase();
					shutdownLock.exitNoShutdownRegion();
				}
			}
		}
	}
}
