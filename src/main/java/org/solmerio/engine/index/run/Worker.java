/*
 * Runs a worker whose daemon job-starter thread polls the job-assignment store for a job assigned
 * to this worker's id and executes it. A new job is marked in progress, written back, and run as a
 * privileged or block-based trigger through a profiling-decorated storage provider; the job is
 * then written back with its final state. Results go into short and detailed worker logs in a
 * global or project index, and critical jobs also get critical-event entries. Successful block
 * triggers have their recorded changes split into named deltas in the delta index. Between polls
 * the thread sleeps with a doubling delay capped at 200 ms, and a broker wake-up message can
 * interrupt that sleep through a static map of threads keyed by worker id.
 */
package org.solmerio.engine.index.run;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.instance.ProcessorInstance;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.JobDescriptor.EJobState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.performance.IThreadMemoryMonitor;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.SectionProfilingMonitor;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StorageProfiler;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Worker instance. There can be multiple worker instances per JVM. The worker uses a {@link JobStarterThread} to take
 * care of the actual job execution.
 */
public class Worker extends IndexRunnableBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Flag indicating whether detailed performance logs should be written to the index.
	 */
	public static final boolean LOG_PERFORMANCE_DETAILS = Boolean
			.getBoolean("com.melnevo.log_performance_details");

	/** Interval at which we update the status within the store. */
	public static final int STATUS_UPDATE_SECONDS = 5;

	/** Interval at which we check for new jobs (if the last check was unsuccessful). */
	public static final int JOB_INTERVAL_MILLI_SECONDS = 200;

	/** Global counter to give each worker a unique id. */
	private static final AtomicInteger WORKER_COUNT = new AtomicInteger();

	/** Interrupt message for worker threads. */
	public static final String WAITING_WORKER_INTERRUPT_MESSAGE = "waiting-worker-wakeup";

	/**
	 * Collection of worker threads indexed by their ID. Access is synchronized.
	 */
	private static Map<String, Worker.JobStarterThread> workerThreadById = Collections
			.synchronizedMap(new HashMap<String, JobStarterThread>());

	/** Worker id. Unique for every worker. */
	private final String workerID;

	/** Last sequence number seen. */
	private long lastSequenceNumber = 0;

	/** Counter for generated deltas. */
	private int deltaCount = 0;

	/** Status of this worker. */
	private final WorkerStatus status;

	/** The configuration of the current system. */
	private final InstanceConfiguration instanceConfiguration;

	/** Sends an interrupt signal to the jobstarter of the specified worker id (if it exists). */
	private static void interruptWaitingWorkerThread(String workerId) {
		// Unknown worker ids are ignored. Locking on the thread object pairs with the two
		// synchronized blocks in loop, so the interrupt is sent only while that thread is inside
		// its sleep window and never during store access or job execution.
		Worker.JobStarterThread workerThread;
		if ((workerThread = workerThreadById.get(workerId)) != null) {
			synchronized (workerThread) {
				if (workerThread.mayBeInterrupted) {
					workerThread.interrupt();
				}
			}
		}
	}

	/** Constructor. */
	public Worker(InstanceConfiguration instanceConfiguration) {
		this.instanceConfiguration = instanceConfiguration;
		workerID = determineWorkerId();
		status = new WorkerStatus(ProcessIdManager.getProcessId(), workerID);
	}

	/** Determine worker id. */
	private static String determineWorkerId() {
		// Combines the process id with a JVM-wide counter that starts at 1, so the second worker
		// in process P gets "P-2" and workers sharing a JVM never collide.
		String workerId = ProcessIdManager.getProcessId() + "-" + WORKER_COUNT.incrementAndGet();
		LOGGER.info("Worker using ID " + workerId);
		return workerId;
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		// Registers this worker's status with the shared status updater before the job thread
		// starts changing it.
		WorkerStatusUpdater.getInstance(workerIndex, messageBroker).addManagedStatus(status);

		Worker.JobStarterThread workerThread = new JobStarterThread();
		workerThread.start();
		// Locking the synchronized map itself makes the empty check and the put one atomic step.
		// Only the first worker in the JVM registers the broker listener, and that one static
		// listener then dispatches by worker id. A wake-up that arrives between start and put
		// finds no entry and is dropped, and the thread then wakes on its own delay.
		synchronized (workerThreadById) {
			if (workerThreadById.isEmpty()) {
				messageBroker.registerListener(WAITING_WORKER_INTERRUPT_MESSAGE, Worker::interruptWaitingWorkerThread);
			}
			workerThreadById.put(workerID, workerThread);
		}
	}

	/**
	 * Job starter thread taking care of the actual job execution.
	 */
	private class JobStarterThread extends ShutdownManagerAwareThread {

		/** Temporary directory to use for job executions. */
		private final File tempDirectory;
		/** Whether this thread may be interrupted. */
		private boolean mayBeInterrupted = false;

		/** Shutdown lock. */
		private final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

		/** Delay this thread sleeps for if no job has been found. */
		private long sleepDelayMillis = 1;

		/** Constructor. */
		public JobStarterThread() {
			super();

			// A daemon thread with slightly lowered priority, named after the worker so it can be
			// told apart from other workers' threads.
			setName("SolmeRio JobStarter " + workerID);
			setDaemon(true);
			setPriority(Thread.NORM_PRIORITY - 1);

			// Each worker gets its own subdirectory of the system temp dir, named by worker id, so
			// concurrent workers never share files. If creating it fails, the whole instance is
			// shut down, but the constructor still returns.
			tempDirectory = new File(FileSystemUtils.getTmpDir(), workerID);
			try {
				FileSystemUtils.ensureDirectoryExists(tempDirectory);
			} catch (IOException e) {
				LOGGER.fatal("Could not create temporary directory " + tempDirectory + ": " + e.getMessage(), e);
				ShutdownManager.getInstance().shutdown();
			}

			// Deletes the temp directory when the instance shuts down.
			ShutdownManager.getInstance().addShutdownHook(new Runnable() {

				@Override
				public void run() {
					cleanTempDir();
				}
			});
		}

		/** {@inheritDoc} */
		@Override
		public void loop() {
			try {
				// The busy phase covers the store poll and any job execution. The waiting phase
				// covers only the sleep below.
				status.beginBusyPhase();

				checkForNewJob();

				status.beginWaitingPhase();
				synchronized (this) {
					mayBeInterrupted = true;
				}
				// The delay doubles on each idle iteration: 1, 2, 4 … 128 ms, then 256 is capped
				// to 200 ms. checkForNewJob resets it to 1 whenever it takes a job, so polling is
				// fast right after work.
				ThreadUtils.sleep(sleepDelayMillis);
				sleepDelayMillis = Math.min(JOB_INTERVAL_MILLI_SECONDS, 2 * sleepDelayMillis);

				synchronized (this) {
					mayBeInterrupted = false;
				}
				// Clears an interrupt that arrived just before mayBeInterrupted went false, so it
				// cannot leak into the next poll or job.
				Thread.interrupted();
			} catch (StorageException e) {
				LOGGER.fatal("Worker " + workerID + ": Lost connection to store: " + e.getMessage(), e);
				errorSleep();
			}
		}

		/** Check whether a new job has been assigned. */
		private void checkForNewJob() throws StorageException {
			// Three guards leave the assignment untouched: no job, a job not in state NEW, or a
			// sequence number not above the last one taken. For example, after running job 7, a
			// NEW job with sequence 7 or lower is skipped.
			JobDescriptor job = workerIndex.getJobAssignmentAccess().getAssignedJob(workerID);
			if (job == null) {
				return;
			}

			if (job.getState() != EJobState.NEW) {
				return;
			}
			if (job.getSequenceNumber() <= lastSequenceNumber) {
				return;
			}
			lastSequenceNumber = job.getSequenceNumber();
			sleepDelayMillis = 1;

			// Writes IN_PROGRESS to the store before execution so the job shows as taken. The
			// state set by executeJob overwrites it afterwards.
			job.setState(EJobState.IN_PROGRESS);
			workerIndex.getJobAssignmentAccess().returnJob(workerID, job);

			setJobAndPublishStatus(job);
			// executeBlockBasedTrigger enters the no-shutdown region before it sets the job
			// result. Exiting only after the result is written back keeps a shutdown from landing
			// between the two, and the finally also exits when that write throws.
			try {
				job = executeJob(job);
				workerIndex.getJobAssignmentAccess().returnJob(workerID, job);
			} finally {
				if (shutdownLock.isInNoShutdownRegion()) {
					shutdownLock.exitNoShutdownRegion();
				}
			}
			setJobAndPublishStatus(null);
			// Sends the scheduler wake-up message, with an unused payload, only after the finished
			// job has been stored.
			messageBroker.sendMessage("waiting-scheduler-wakeup", "unused");
		}

		/** Set the given job as current in status and publish directly. */
		private void setJobAndPublishStatus(JobDescriptor job) throws StorageException {
			// Called with the job before execution and with null afterwards, each time writing the
			// status to the store at once.
			status.setJobStarted(job);
			status.updateLastRefreshed();
			workerIndex.getWorkerStatusAccess().publishStatus(status);
		}

		/** Executes the given job. */
		private JobDescriptor executeJob(JobDescriptor job) throws StorageException {
			LOGGER.info("Worker " + workerID + ": starting job " + job);

			long startTime = System.currentTimeMillis();

			// The plain profiler counts calls and time. When the system property is set, the
			// detailed profiler replaces it, and logPerformanceData relies on that same flag to
			// cast it back.
			StorageProfiler profiler = new StorageProfiler();

			if (Worker.LOG_PERFORMANCE_DETAILS) {
				profiler = new DetailedStorageProfiler(false);
			}

			// Only the decorated provider is handed to the triggers, so the profiler counts just
			// their storage calls.
			IStorageSystemProvider usedStorageSystem = profiler.decorate(storageSystemProvider);
			// Memory recording is keyed by this thread's id and is read back in
			// logPerformanceData.
			IThreadMemoryMonitor.MEMORY_MONITOR.startRecording(getId());
			SectionProfilingMonitor profilingMonitor = new SectionProfilingMonitor();
			try {
				switch (job.getTriggerType()) {
				case PRIVILEGED:
					return executePrivilegedTrigger(job, startTime, usedStorageSystem, profilingMonitor);
				case BLOCK:
					return executeBlockBasedTrigger(job, startTime, usedStorageSystem, profilingMonitor);
				default:
					throw new AssertionError("Unknown trigger type: " + job.getTriggerType());
				}
			} catch (Throwable t) {
				LOGGER.fatal("Had a serious error during trigger execution: " + t.getMessage(), t);
				LOGGER.fatal("This might indicate inconsistencies between the scheduler and the worker.");

				logFatalException(job, startTime, t);
				job.setState(EJobState.COMPLETED_WITH_UNRECOVERABLE_ERROR);
				return job;
			} finally {
				// Runs after success and failure alike. A StorageException from performance
				// logging is swallowed so it cannot replace the job result.
				try {
					logPerformanceData(job, startTime, profiler, profilingMonitor);
				} catch (StorageException e) {
					// Do not fail because of failing performance logs
				}
			}
		}

		/** Logs performance data captured during the execution of the given job */
		private void logPerformanceData(JobDescriptor job, long startTime, StorageProfiler storageProfiler,
				SectionProfilingMonitor profilingMonitor) throws StorageException {
			if (!shouldLogPerformanceData(job)) {
				return;
			}

			PerformanceIndexBase performanceIndex = IndexUtils.openPerformanceIndex(job.getProjectName(),
					storageSystemProvider);

			// For the maintenance project the state stays LIVE_ANALYSIS and no project index is
			// opened. For other projects it is read from the project's progress index.
			EAnalysisState analysisState = EAnalysisState.LIVE_ANALYSIS;
			if (!isMaintenance(job.getProjectName())) {
				analysisState = IndexUtils.openProjectStorageSystem(storageSystemProvider, job.getProjectName())
						.openProjectIndex(AnalysisProgressIndex.class, null).getAnalysisState();
			}

			PerformanceDetailEntry entry = new PerformanceDetailEntry(analysisState, job.getTriggerName(),
					job.getProjectName(), workerID, job.getSchedulingCommit(), startTime,
					System.currentTimeMillis() - startTime,
					IThreadMemoryMonitor.MEMORY_MONITOR.getMaxMemoryBytes(getId()),
					storageProfiler.getNumberOfCalls(), storageProfiler.getTimeMillis());
			profilingMonitor.appendToEntry(entry);
			// Detail entries are written only with the detailed profiler, so the cast matches what
			// executeJob created under the same flag. The aggregate is updated in every logged
			// case.
			if (LOG_PERFORMANCE_DETAILS) {
				entry.setStoreOperationStatisticsByStore(
						((DetailedStorageProfiler) storageProfiler).getOperationStatisticsByStore());
				performanceIndex.addDetailEntry(entry);
			}
			performanceIndex.updateAggregate(entry);
		}

		/**
		 * Whether performance data should be logged for the given trigger execution. Trigger profiling is done by
		 * triggers through a special {@link IProfilingMonitor} and by the Worker itself using a
		 * {@link org.solmerio.engine.persistence.store.profiler.StorageProfiler}.
		 */
		private boolean shouldLogPerformanceData(JobDescriptor job) {
			// Block jobs are always logged. For privileged jobs the trigger is created again just
			// to read its post-trigger action. DELETE_PROJECT and REANALYZE_PROJECT are skipped,
			// and so is a trigger that cannot be created.
			if (job.getTriggerType() != ETriggerType.PRIVILEGED) {
				return true;
			}

			try {
				PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(job.getTriggerName());
				EPostTriggerSchedulerAction postTriggerSchedulerAction = trigger.getPostTriggerSchedulerAction();
				return postTriggerSchedulerAction != EPostTriggerSchedulerAction.DELETE_PROJECT
						&& postTriggerSchedulerAction != EPostTriggerSchedulerAction.REANALYZE_PROJECT;

			} catch (TriggerCompilationException e) {
				return false;
			}
		}

		/**
		 * Log a fatal exception to the according index.
		 */
		private void logFatalException(JobDescriptor job, long startTime, Throwable t) throws StorageException {
			LoggingEventTransport loggingEvent = new LoggingEventTransport("FATAL",
					StringUtils.obtainStackTrace(t), ELogLevel.FATAL, System.currentTimeMillis());
			// A job without a scheduling commit is logged against an unbranched descriptor with
			// value 1.
			CommitDescriptor commit = job.getSchedulingCommit();
			if (commit == null) {
				commit = CommitDescriptor.createUnbranchedDescriptor(1);
			}

			DetailedWorkerLog detailedLog = new DetailedWorkerLog(startTime, Collections.singletonList(loggingEvent),
					EInstanceState.FAILED_BADLY, null, job.getSchedulingReason());

			String project = job.getProjectName();
			// Counts are ordered failed processors, errors, warnings, as in writeLog. A fatal
			// failure records 0, 1 and 0, with input delta size 0.
			ShortWorkerLog shortWorkerLog = new ShortWorkerLog(workerID, project, job.getTriggerName(), startTime,
					System.currentTimeMillis(), 0, 1, 0, commit, 0);

			insertWorkerLogIntoIndex(project, shortWorkerLog, detailedLog);
		}

		/** Insert log entry into either a global or a project index depending on project name. */
		private void insertWorkerLogIntoIndex(String project, ShortWorkerLog shortWorkerLog,
				DetailedWorkerLog detailedLog) throws StorageException {
			// Maintenance jobs log to the global worker log index, and all other jobs to their
			// project's index.
			if (isMaintenance(project)) {
				getGlobalWorkerLogIndex().insertWorkerLog(shortWorkerLog, detailedLog);
			} else {
				getWorkerLogIndex(project).insertWorkerLog(shortWorkerLog, detailedLog);
			}

		}

		/** Execute a privileged (i.e. non-block) trigger. */
		private JobDescriptor executePrivilegedTrigger(JobDescriptor job, long startTime,
				IStorageSystemProvider usedStorageSystem, IProfilingMonitor profilingMonitor) throws SolmeRioException {
			// Collects every message the trigger logs, so errors and warnings can be counted
			// afterwards.
			RecordingLogger logger = new RecordingLogger();
			try {
				PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(job.getTriggerName());
				trigger.init(job, usedStorageSystem, logger, specLoader, profilingMonitor, lockProvider, messageBroker,
						instanceConfiguration);
				trigger.execute();
				job.setState(EJobState.COMPLETED_SUCCESSFULLY);
				// A trigger that sets no output commit gets its scheduling commit as output.
				if (job.getOutputCommit() == null) {
					job.setOutputCommit(job.getSchedulingCommit());
				}
			} catch (RescheduleRequestedException t) {
				// A requested reschedule is not treated as an error and logs nothing to the
				// recorder.
				job.setState(EJobState.RESCHEDULE_REQUESTED);
			} catch (Throwable t) {
				// Other failures are recorded through the same logger, so they raise errorCount in
				// logPrivilegedTriggerResult.
				logger.error("Trigger execution failed badly: " + t.getMessage(), t);
				job.setState(EJobState.COMPLETED_WITH_ERROR);
			}
			// Runs for all three outcomes. A StorageException from either log call propagates to
			// the catch in executeJob.
			logCriticalEvent(job, startTime);
			logPrivilegedTriggerResult(job, startTime, logger);
			return job;
		}

		/**
		 * Log the result of a privileged trigger to the according index.
		 */
		private void logPrivilegedTriggerResult(JobDescriptor job, long startTime, RecordingLogger logger)
				throws StorageException {

			// No worker log is written for jobs that SchedulerState.isDeleteOrReanalyze reports.
			if (SchedulerState.isDeleteOrReanalyze(job)) {
				return;
			}

			int errorCount = logger.getMessageCount(ELogLevel.ERROR);
			int warningCount = logger.getMessageCount(ELogLevel.WARN);
			CommitDescriptor commit = job.getSchedulingCommit();
			if (commit == null) {
				commit = CommitDescriptor.createUnbranchedDescriptor(1);
			}

			DetailedWorkerLog detailedLog = null;
			// A detailed log is attached only when there are errors or warnings, and it is marked
			// FAILED_GRACEFULLY even if there are only warnings.
			if (errorCount > 0 || warningCount > 0) {
				detailedLog = new DetailedWorkerLog(startTime, logger.getMessages(),
						EInstanceState.FAILED_GRACEFULLY, null, job.getSchedulingReason());
			}

			String project = job.getProjectName();
			ShortWorkerLog shortWorkerLog = new ShortWorkerLog(workerID, project, job.getTriggerName(), startTime,
					System.currentTimeMillis(), 0, errorCount, warningCount, commit, 0);

			insertWorkerLogIntoIndex(project, shortWorkerLog, detailedLog);

		}

		/** Execute a block-based trigger. */
		private JobDescriptor executeBlockBasedTrigger(JobDescriptor job, long startTime,
				IStorageSystemProvider usedStorageSystem, IProfilingMonitor profilingMonitor) throws SolmeRioException,
				IOException, DriverException, TriggerCompilationException {
			String projectName = job.getProjectName();

			String triggerName = job.getTriggerName();
			// The trigger text is looked up by name in the project's trigger index. A missing
			// entry throws, which executeJob turns into an unrecoverable error.
			String trigger = openTriggerIndex(projectName).getValue(triggerName);
			if (trigger == null) {
				throw new SolmeRioException("Job references invalid trigger: " + triggerName);
			}

			// Empties and recreates the temp directory, so each block job starts with no files
			// from the previous one.
			SchemaAwareStorageSystem projectStorageSystem = prepareEnvironment(job, usedStorageSystem);

			WorkerBlockExecutor executor = new WorkerBlockExecutor(job, trigger, tempDirectory, deltaIndex,
					projectStorageSystem);
			executor.setProfilingMonitor(profilingMonitor);

			executor.execute(specLoader, projectStorageSystem,
					IndexUtils.getGlobalPartition(usedStorageSystem));

			// Logs are written before the no-shutdown region is entered, so only the final state
			// and delta dumping are protected.
			logCriticalEvent(job, startTime);
			storeLogAndStatistics(job, startTime, executor);

			// no shutdown until the job result has been returned
			shutdownLock.enterNoShutdownRegion();
			// The output commit is taken from the executor in both outcomes, but deltas are dumped
			// only when the instance ran successfully.
			job.setOutputCommit(executor.getCommit());
			if (executor.getConfigInstance().getState() == EInstanceState.RUN_SUCCESSFULLY) {
				dumpDeltas(executor.recordingStores, deltaIndex, job, executor.trigger.getMaxOutputDeltaSize());
				job.setState(EJobState.COMPLETED_SUCCESSFULLY);
			} else {
				job.setState(EJobState.COMPLETED_WITH_ERROR);
			}
			return job;
		}

		/**
		 * Logs the job in the worker log for critical events if the job is critical
		 */
		private void logCriticalEvent(JobDescriptor job, long startTime) throws StorageException {
			// Only critical jobs are logged here, with all counts and the input delta size set to
			// zero.
			if (job.isCritical()) {
				String projectName = job.getProjectName();
				CriticalEventShortWorkerLog shortLog = new CriticalEventShortWorkerLog(workerID, projectName,
						job.getTriggerName(), startTime, System.currentTimeMillis(), 0, 0, 0,
						job.getSchedulingCommit(), 0, job.getSchedulingReason());

				if (isMaintenance(projectName)) {
					globalCriticalEventWorkerLogIndex.insertWorkerLog(shortLog);
				} else {
					ProjectCriticalEventWorkerLogIndex index = getProjectStorageSystem(projectName)
							.openProjectIndex(ProjectCriticalEventWorkerLogIndex.class, null);
					index.insertWorkerLog(shortLog);
				}
			}
		}

		/** Prepare execution environment. */
		private SchemaAwareStorageSystem prepareEnvironment(JobDescriptor job,
				IStorageSystemProvider usedStorageSystemProvider) throws IOException, StorageException {
			// Deletes the previous job's files and then recreates the now empty directory.
			cleanTempDir();
			FileSystemUtils.ensureDirectoryExists(tempDirectory);

			IStorageSystem innerStorageSystem = usedStorageSystemProvider.openStorageSystem(job.getProjectName());
			return new SchemaAwareStorageSystem(innerStorageSystem);
		}

		/** Store log and statistics. */
		private void storeLogAndStatistics(JobDescriptor job, long startTime, WorkerBlockExecutor executor)
				throws AssertionError, StorageException {
			ProcessorInstance configInstance = executor.getConfigInstance();
			CCSMAssert.isNotNull(configInstance);

			int warningCount = 0;
			int errorCount = 0;
			List<LoggingEventTransport> loggingEvents = executor.getLoggingEvents();

			// FATAL and ERROR both count as errors, WARN as warnings, and all other levels are
			// ignored.
			for (LoggingEventTransport event : loggingEvents) {
				switch (event.getLevel()) {
				case FATAL:
				case ERROR:
					errorCount++;
					break;
				case WARN:
					warningCount++;
					break;
				default:
					break;
				}
			}

			int failedProcessors = 0;

			// There is a single configuration instance, so failedProcessors is either 0 or 1.
			if (EInstanceState.FAILED_STATES.contains(configInstance.getState())) {
				failedProcessors++;
			}
			writeLog(job, startTime, executor.getInputDeltaSize(), executor.getInputDeltas(), configInstance.getState(),
					warningCount, errorCount, failedProcessors, loggingEvents);
		}

		/**
		 * Writes the log of an analysis run to the store.
		 * 
		 * @param inputDeltas
		 *            deltas of input keys. Only stored in the detailed log if processors failed or errors occurred.
		 * @throws StorageException
		 *             if the log could not be written to the storage system.
		 */
		private void writeLog(JobDescriptor job, long startTime, int inputDeltaSize, List<KeyDelta> inputDeltas,
				EInstanceState instanceState, int warningCount, int errorCount, int failedProcessors,
				List<LoggingEventTransport> loggingEvents) throws StorageException {
			ShortWorkerLog shortLog = new ShortWorkerLog(workerID, job.getProjectName(), job.getTriggerName(),
					startTime, System.currentTimeMillis(), failedProcessors, errorCount, warningCount,
					job.getSchedulingCommit(), inputDeltaSize);

			DetailedWorkerLog detailedLog = null;
			// A detailed log exists only when something failed, errored or warned. Otherwise only
			// the short log is stored.
			if (failedProcessors > 0 || errorCount > 0 || warningCount > 0) {
				// Input deltas are not stored if there were only warnings
				if (failedProcessors == 0 && errorCount == 0) {
					inputDeltas = null;
				}

				// The detailed log reuses the short log's timestamp, which is the job start time.
				detailedLog = new DetailedWorkerLog(shortLog.getTimestamp(), loggingEvents, instanceState, inputDeltas,
						job.getSchedulingReason());
			}

			insertWorkerLogIntoIndex(job.getProjectName(), shortLog, detailedLog);
		}

		/**
		 * Dumps all deltas of the given list.
		 *
		 * @param maxDeltaSize
		 *            maximum size of a delta dumped to the delta store
		 * @throws StorageException
		 *             if writing deltas to the index failed.
		 */
		public void dumpDeltas(PairList<String, RecordingStore> recordingStores, DeltaIndex deltaIndex,
				JobDescriptor job, int maxDeltaSize) throws StorageException {
			// When a rollback is requested, no deltas are written and the job gets no output delta
			// names.
			if (job.getOutputCommit() instanceof RollbackRequestedCommitDescriptor) {
				return;
			}

			for (int i = 0; i < recordingStores.size(); ++i) {
				KeyDelta baseDelta = recordingStores.getSecond(i).obtainDelta();

				// Stores without changes are skipped. A job without an output commit skips every
				// store.
				if (baseDelta.isEmpty() || job.getOutputCommit() == null) {
					continue;
				}

				// Each store's delta is split into chunks of at most maxDeltaSize. Names come from
				// a per-worker counter that continues across jobs, so worker "P-1" writes
				// "P-1_delta_0", then "P-1_delta_1", and so on.
				for (KeyDelta delta : baseDelta.split(maxDeltaSize)) {
					CCSMAssert.isTrue(delta.size() > 0, "Obtained empty delta");

					String deltaName = workerID + "_delta_" + (deltaCount++);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Writing delta " + deltaName);
					}

					deltaIndex.setValue(deltaName, delta);

					// The delta name is recorded under the store key taken from the pair's first
					// element, so readers can tell which store each delta belongs to.
					job.addOutputDeltaName(recordingStores.getFirst(i), deltaName);
				}
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Output job: " + job + " (" + job.getInputDeltaNames() + " -> "
						+ job.getOutputDeltaNames());
			}
		}

		/** Clean up temp dir. */
		private void cleanTempDir() {
			// Skips deletion when the directory is missing, for example when its creation failed
			// in the constructor.
			if (tempDirectory.isDirectory()) {
				FileSystemUtils.deleteRecursively(tempDirectory);
			}
		}

	}

	/**
	 * Indicates whether the given project is a maintenance project.
	 */
	public static boolean isMaintenance(String projectName) {
		// An exact string comparison, so null and any other name count as normal projects.
		return "##maintenance##".equals(projectName);
	}

}
