package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.RevisionAnalysisProgress;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * State needed by a single project scheduler. This class encapsulates the
 * operations for for the per-project scheduling state and its data structures.
 */
/* package */class ProjectSchedulerState implements Serializable {

	/** Logger. */
	private static final Logger LOGGER = Logger
			.getLogger(ProjectSchedulerState.class);

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** The project this state belongs to. */
	private final String project;

	/** Global daemon information. */
	private final SchedulerState globalState;

	/** The list of currently schedulable jobs for this project. */
	private final List<JobDescriptor> jobsToSchedule = new ArrayList<JobDescriptor>();

	/**
	 * Triggers that are no longer scheduled periodically because they were
	 * marked as exhausted.
	 */
	private final Set<String> nonScheduledTriggers = new HashSet<String>();

	/**
	 * Cache of periodic triggers that are externally scheduled. A trigger in
	 * this cache is scheduled on the next tick regardless of its period and is
	 * then removed from the cache.
	 */
	private final Set<String> externallyScheduledTriggers = new HashSet<String>();

	/**
	 * Flag that indicates if periodic jobs have already been scheduled at the
	 * start of the scheduling process. On the first scheduling, all periodic
	 * triggers are scheduled regardless of their period.
	 */
	private boolean periodicJobsScheduled = false;

	/** Timestamp of the current revision that is analyzed. */
	private final CurrentTimestampRecorder currentTimestamp = new CurrentTimestampRecorder();

	/** The list of currently enabled triggers. */
	private transient List<BlockTrigger> triggers;

	/** The list of currently enabled triggers for by name. */
	private transient Map<String, ITrigger> triggersByName;

	/** The list of currently enabled triggers by delta. */
	private transient ListMap<String, BlockTrigger> triggersByDelta;

	/** The work already done per scheduling commit. */
	private final CounterSet<CommitDescriptor> workDone = new CounterSet<CommitDescriptor>();

	/** The work still open per scheduling commit. */
	private final CounterSet<CommitDescriptor> workOpen = new CounterSet<CommitDescriptor>();

	/** The current state of analysis for this project. */
	private EAnalysisState analysisState = EAnalysisState.INITIAL_ANALYSIS;

	/** Constructor. */
	public ProjectSchedulerState(String project, SchedulerState globalState) {
		this.project = project;
		this.globalState = globalState;
	}

	/** Returns the trigger for a given job. */
	public ITrigger getTrigger(JobDescriptor job)
			throws TriggerCompilationException {
		String triggerName = job.getTriggerName();
		// This map is transient and is null after deserialization until loadTriggers runs.
		// Creating it here still lets privileged triggers be resolved.
		if (triggersByName == null) {
			triggersByName = new HashMap<>();
		}
		// Privileged triggers are created on first request and cached by name. Block triggers come
		// only from loadTriggers.
		if (job.getTriggerType() == ETriggerType.PRIVILEGED
				&& !triggersByName.containsKey(triggerName)) {
			triggersByName.put(triggerName,
					PrivilegedTriggerBase.createTrigger(triggerName));
		}
		ITrigger trigger = triggersByName.get(triggerName);
		// A block trigger name that is not among the loaded triggers fails this assertion.
		CCSMAssert.isTrue(trigger != null, "Fatal error. Trigger " + triggerName
				+ " in project " + project + " was null for job: " + job);
		return trigger;
	}

	/** Loads all triggers associated with this project. */
	public void loadTriggers(SchemaAwareStorageSystem projectStorageSystem,
			SpecificationLoader specificationLoader,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException {
		PairList<String, String> triggerDescriptions = projectStorageSystem
				.openIndex("trigger", TriggerIndex.class, null)
				.getAllEntries();

		triggers = new TriggerCompiler(projectStorageSystem.getSchema(),
				specificationLoader, globalStorageSystem.getSchema())
				.compile(triggerDescriptions);

		// Both maps are rebuilt on every load, which also drops cached privileged triggers.
		triggersByName = new HashMap<String, ITrigger>();
		triggersByDelta = new ListMap<String, BlockTrigger>();

		for (BlockTrigger trigger : triggers) {
			triggersByName.put(trigger.getName(), trigger);
			// A trigger expecting several delta stores is listed under each of them.
			for (String delta : trigger.getExpectedDeltaStoreNames()) {
				triggersByDelta.add(delta, trigger);
			}
		}
	}

	/**
	 * Schedule new jobs based on any periodic trigger that was active for the
	 * given tick.
	 * 
	 * @param ticks
	 *            is an number which is increased every time we check for new
	 *            jobs.
	 */
	public void schedulePeriodicJobs(long ticks) {
		// The trigger list is transient, so nothing is scheduled before loadTriggers or after
		// deserialization. The first-run flag stays unset until triggers exist.
		if (triggers == null) {
			// triggers are not loaded
			return;
		}

		if (!periodicJobsScheduled) {
			periodicJobsScheduled = true;
			// Any period divides 0, so on the first run every periodic trigger is due once.
			ticks = 0;
		}

		for (BlockTrigger trigger : triggers) {
			if (!trigger.isPeriodic()) {
				continue;
			}

			// Removing the name both tests for and consumes the external request, even if no job
			// ends up scheduled.
			boolean isExternallyScheduled = externallyScheduledTriggers
					.remove(trigger.getName());

			// With a period of 60, the trigger is due at ticks 0, 60, 120, and so on. A period of
			// 0 throws ArithmeticException.
			boolean isRegularlyScheduled = (ticks
					% trigger.getPeriodSeconds() == 0);

			// Exhausted triggers are skipped even when externally requested. For a regular run,
			// assigned jobs also count as existing. For an external request, only queued jobs do,
			// so it can add a job while one is running.
			if ((isExternallyScheduled || isRegularlyScheduled)
					&& !nonScheduledTriggers.contains(trigger.getName())) {
				// only schedule if there is no job for this trigger yet
				if (!existsJob(trigger.getName(), !isExternallyScheduled)) {
					scheduleJob(new JobDescriptor(project, ETriggerType.BLOCK,
							trigger.getName(), null, trigger
									.isRollbackRelevant()));
				}
			}
		}
	}

	/**
	 * Externally schedules a periodic trigger. A periodic trigger can be
	 * scheduled by notification from another daemon (e.g. a push).
	 */
	public void externallySchedulePeriodicTrigger(String triggerName) {
		externallyScheduledTriggers.add(triggerName);
	}

	/**
	 * Check if a job exists for the given trigger name.
	 * 
	 * @param includeAssignedJobs
	 *            if true, also jobs that are currently assigned to daemons are
	 *            taken into consideration.
	 */
	private boolean existsJob(String triggerName, boolean includeAssignedJobs) {
		if (includeAssignedJobs) {
			for (JobDescriptor job : globalState.getAssignedJobs(project)) {
				// The project is also compared, in addition to the trigger name.
				if (job.getTriggerName().equals(triggerName)
						&& job.getProjectName().equals(project)) {
					return true;
				}
			}
		}
		for (JobDescriptor job : jobsToSchedule) {
			if (job.getTriggerName().equals(triggerName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add a new job to the set of schedulable jobs and recompute the desired
	 * cost of the associated {@link CommitDescriptor}.
	 */
	public void scheduleJob(JobDescriptor job) {
		LOGGER.debug("Scheduled new job " + job);
		jobsToSchedule.add(job);
		try {
			// Cost is counted only for jobs that have a scheduling commit and a non-periodic
			// trigger. updateProgressForCompletedJob applies the same test, so increments and
			// decrements stay balanced.
			if (!isJobIgnoredForCost(job)) {
				workOpen.inc(job.getSchedulingCommit(), getTrigger(job)
						.getExpectedOverallCost());
			}
		} catch (TriggerCompilationException e) {
			// The job stays queued even when its cost could not be added.
			LOGGER.error("Failed to update cost estimates!", e);
		}
	}

	/**
	 * In some cases, we exclude jobs from the overall cost. This encompasses
	 * jobs without scheduling commit and jobs of periodic triggers.
	 */
	private boolean isJobIgnoredForCost(JobDescriptor job)
			throws TriggerCompilationException {
		// getTrigger is evaluated only when a scheduling commit exists.
		return job.getSchedulingCommit() == null
				|| getTrigger(job).isPeriodic();
	}

	/** Returns true if we currently have jobs to schedule. */
	public boolean hasSchedulableJobs() {
		return !jobsToSchedule.isEmpty();
	}

	/**
	 * Return true of a delta is currently not used as an input to any current
	 * scheduling jobs.
	 */
	public boolean isUnusedDelta(String deltaName) {
		// Only queued jobs are checked; deltas of assigned jobs are not considered.
		for (JobDescriptor job : jobsToSchedule) {
			if (job.hasInputDeltaName(deltaName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills a {@link PairList} with current jobs and associated triggers.
	 */
	public void fillJobQueue(PairList<JobDescriptor, ITrigger> jobQueue)
			throws TriggerCompilationException {
		for (JobDescriptor job : jobsToSchedule) {
			jobQueue.add(job, getTrigger(job));
		}
	}

	/**
	 * Refreshes the progress state in the analysis progress index (see
	 * {@link AnalysisProgressIndex}).
	 * <p>
	 * Commits that are neither in progress nor used by any schedulable job are
	 * removed from the progress tracking. For the remaining commits, the work
	 * done and the work open is published.
	 * <p>
	 * In addition to this, we need to update the current state of the analysis,
	 * e.g. from history analysis to live analysis, etc.
	 * 
	 * @param commitsInProgress
	 *            is a set of commit descriptors which are in progress, but no
	 *            longer in the list of currently schedulable jobs. This happens
	 *            if a project is currently holding assigned jobs.
	 */
	public void publishProgress(AnalysisProgressIndex progressIndex,
			Set<CommitDescriptor> commitsInProgress) throws StorageException {
		Set<CommitDescriptor> commitsInUse = new HashSet<CommitDescriptor>();
		if (commitsInProgress != null) {
			commitsInUse.addAll(commitsInProgress);
		}

		for (JobDescriptor job : jobsToSchedule) {
			// This may add null for jobs without a commit. That is harmless because workOpen never
			// gets a null key.
			commitsInUse.add(job.getSchedulingCommit());
		}

		// prune the old revisions
		for (CommitDescriptor commit : new ArrayList<CommitDescriptor>(
				workOpen.getKeys())) {
			// Iterating over a copy of the keys allows removal inside the loop. The first commit
			// dropped from tracking ends initial analysis.
			if (!commitsInUse.contains(commit)) {
				workOpen.remove(commit);
				workDone.remove(commit);
				if (analysisState == EAnalysisState.INITIAL_ANALYSIS) {
					analysisState = EAnalysisState.HISTORY_ANALYSIS;
				}
			}
		}

		List<RevisionAnalysisProgress> progress = new ArrayList<RevisionAnalysisProgress>();

		// now publish the current state
		for (CommitDescriptor commit : new ArrayList<CommitDescriptor>(
				workOpen.getKeys())) {
			progress.add(new RevisionAnalysisProgress(commit, workDone
					.getValue(commit), workOpen.getValue(commit)));
		}

		progressIndex.setProgress(progress, currentTimestamp.toStateString());
		updateAnalysisState(progressIndex);
	}

	/**
	 * Update the state of the analysis of this project. The project transitions
	 * from history analysis to live analysis once no jobs are left to be
	 * scheduled or assigned.
	 */
	private void updateAnalysisState(AnalysisProgressIndex progressIndex)
			throws StorageException {
		// Live analysis is reached only from history analysis, never directly from initial
		// analysis. The state is written on every call.
		if (analysisState == EAnalysisState.HISTORY_ANALYSIS
				&& jobsToSchedule.isEmpty()
				&& globalState.getAssignedJobs(project).isEmpty()) {
			analysisState = EAnalysisState.LIVE_ANALYSIS;
		}
		progressIndex.setAnalysisState(analysisState);
	}

	/**
	 * Extract and remove the next assignable job for this project. If the job
	 * requires a rollback, the rollback is performed instead and no job is
	 * returned.
	 * 
	 * @param isDeleting
	 *            indicates whether we are currently in the deleting state.
	 * @return the best job for this project or null if no job available
	 */
	public JobDescriptor extractNextAssignableJob(boolean isDeleting)
			throws TriggerCompilationException {
		BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(
				globalState.getAssignedJobs(project), jobsToSchedule, this,
				isDeleting);
		JobDescriptor job = jobFinder.findBestAssignableJob();
		if (job == null) {
			return null;
		}
		// When a rollback is needed, the job stays in the queue, a rollback job is queued instead,
		// and the job can be picked again later.
		if (currentTimestamp.updateTimestamp(job.getSchedulingCommit())) {
			performRollback(job);
			return null;
		}
		int index = jobsToSchedule.indexOf(job);
		CCSMAssert.isTrue(index >= 0, "Did not find job in job queue!");
		// Removes the first entry equal to the chosen job.
		return jobsToSchedule.remove(index);
	}

	/**
	 * Performs a rollback to the scheduling commit of the given job by
	 * resetting the current timestamp and scheduling a {@link RollbackTrigger}
	 * job.
	 * 
	 * @param rollbackJob
	 *            the job that caused the rollback.
	 */
	private void performRollback(JobDescriptor rollbackJob) {
		CommitDescriptor rollbackCommit = rollbackJob.getSchedulingCommit();
		String branchName = rollbackCommit.getBranchName();
		LOGGER.warn("Performing rollback from " + branchName + "@"
				+ currentTimestamp.getTimestamp(branchName) + " to "
				+ rollbackCommit + " in project " + project + " caused by job "
				+ rollbackJob);
		currentTimestamp.reset(rollbackJob.getSchedulingCommit());
		// Added directly rather than through scheduleJob, so the rollback job adds no cost.
		jobsToSchedule.add(new JobDescriptor(project, RollbackTrigger.class,
				rollbackJob.getSchedulingCommit()));
		// A rollback returns the project to history analysis, even from live analysis.
		analysisState = EAnalysisState.HISTORY_ANALYSIS;
	}

	/**
	 * Marks the given trigger as exhausted, if it runs to exhaustion.
	 */
	public void markAsExhausted(String triggerName) {
		// The trigger must already be known by name. An unknown name throws NullPointerException.
		if (triggersByName.get(triggerName).isRunToExhaustion()) {
			LOGGER.info("Marking trigger " + triggerName + " as exhausted");
			nonScheduledTriggers.add(triggerName);
		}
	}

	/**
	 * Insert a new delta that came out of the execution of a job. The delta is
	 * assigned to new or existing jobs of all triggers accepting it.
	 */
	public void insertNewDeltaFromJob(JobDescriptor job, String store,
			String deltaId) throws TriggerCompilationException {
		List<BlockTrigger> acceptingTriggers = triggersByDelta
				.getCollection(store);
		// If no trigger consumes this store, the delta is dropped and the periodic rescheduling
		// below is skipped as well.
		if (acceptingTriggers == null) {
			return;
		}

		CommitDescriptor outputCommit = job.getOutputCommit();
		// periodic jobs that produced output are rescheduled for the commit
		// directly after their output commit
		if (getTrigger(job).isPeriodic() && !existsJob(job.getTriggerName(), true)
				&& outputCommit != null) {
			// Output at timestamp 1000 reschedules the trigger at 1001 on the same branch.
			CommitDescriptor newSchdulingCommit = new CommitDescriptor(
					outputCommit.getBranchName(), outputCommit.getTimestamp() + 1);
			scheduleJob(new JobDescriptor(project, job.getTriggerType(),
					job.getTriggerName(), newSchdulingCommit, job.isRollbackRelevant()));
		}

		// in a second step we merge the generated deltas into their correct
		// place
		for (BlockTrigger trigger : acceptingTriggers) {
			assignDeltaToJob(job, trigger, store, deltaId);
		}
	}

	/**
	 * Assign a delta provided by the given job to a new or existing job.
	 */
	private void assignDeltaToJob(JobDescriptor job, BlockTrigger trigger,
			String store, String deltaId) {
		for (JobDescriptor existingJob : jobsToSchedule) {

			boolean triggerMatches = existingJob.getTriggerName().equals(
					trigger.getName());
			if (!triggerMatches) {
				continue;
			}

			// Reached only once a job of the same trigger is queued. The assertion below covers
			// the other case.
			CCSMAssert.isNotNull(job.getOutputCommit(),
					"Executed job should always have valid commit!");

			// The delta is merged only into a job for the same commit, and only if the trigger
			// merges inputs or that job has no delta for this store yet. Otherwise a new job is
			// created below.
			if (job.getOutputCommit().equals(existingJob.getSchedulingCommit())
					&& (trigger.isMergeInputDeltas() || existingJob
							.getInputDeltaNamesForStore(store).isEmpty())) {
				existingJob.addInputDeltaName(store, deltaId);
				return;
			}
		}

		CCSMAssert.isFalse(job.getOutputCommit() == null,
				"May not spawn jobs from an invalid commit. Job: " + job);

		JobDescriptor newJob = new JobDescriptor(project, ETriggerType.BLOCK,
				trigger.getName(), job.getOutputCommit(), job.isRollbackRelevant());
		newJob.addInputDeltaName(store, deltaId);

		scheduleJob(newJob);
	}

	/**
	 * Completes a job that was executed. In particular, this procedure updates
	 * the progress tracking, schedules post revision triggers and performs the
	 * post trigger scheduler action of the job's trigger.
	 */
	public void completeJob(JobDescriptor job, DeltaIndex deltaIndex,
			PartitionedStorageSystem rootStorageSystem,
			SpecificationLoader specificationLoader)
			throws TriggerCompilationException, StorageException {
		ITrigger trigger = getTrigger(job);

		// update the progress tracking information about cost etc.
		updateProgressForCompletedJob(job, trigger);

		// Post revision triggers are chosen by the analysis state before the scheduler action
		// below can change it.
		if (trigger.isPeriodic() && job.getOutputCommit() != null
				&& !job.getOutputDeltaNames().isEmpty()) {
			schedulePostRevisionTriggers(analysisState,
					job.getOutputCommit());
		}

		switch (trigger.getPostTriggerSchedulerAction()) {
		case NONE:
			break;
		case DISCARD_PENDING_FUTURE_JOBS:
			discardScheduledJobs(deltaIndex, job.getOutputCommit());
			// Tick 0 makes every non-exhausted periodic trigger due again unless a job for it is
			// still queued or assigned.
			schedulePeriodicJobs(0);
			break;
		case DELETE_PROJECT:
			// A null preserve commit discards every queued job.
			discardScheduledJobs(deltaIndex, null);
			break;
		case REANALYZE_PROJECT:
			performReanalysis(deltaIndex, rootStorageSystem,
					specificationLoader);
			break;
		default:
			CCSMAssert.fail("Unknown action: "
					+ trigger.getPostTriggerSchedulerAction());
		}

	}

	/**
	 * Performs a reanalysis of a project. This essentially implies discarding all
	 * deltas and pending jobs, recreating the project and restarting initial
	 * analysis.
	 */
	private void performReanalysis(DeltaIndex deltaIndex,
			PartitionedStorageSystem rootStorageSystem,
			SpecificationLoader specificationLoader) throws StorageException,
			TriggerCompilationException {
		discardScheduledJobs(deltaIndex, null);

		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(project));
		MetaIndex projectMetaIndex = (MetaIndex) projectStorageSystem.openIndex(
				"_meta", MetaIndex.class, null);

		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);
		projectIndex.removeValue(project);

		ProjectConfiguration projectConfiguration = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		projectConfiguration.setEmbeddedProfile(null);
		try {
			new ProjectCreator(rootStorageSystem, specificationLoader)
					.createProject(projectConfiguration);
		} catch (ProjectConfigurationException e) {
			// Configuration errors reach callers as StorageException.
			throw new StorageException(e);
		}

		// reload the triggers from the recreated project partition
		projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(project));
		// The project partition was recreated, so its triggers must be reloaded before scheduling.
		loadTriggers(projectStorageSystem, specificationLoader,
				IndexUtils.getGlobalPartition(rootStorageSystem));

		analysisState = EAnalysisState.INITIAL_ANALYSIS;

		// The first-run flag is already set, so tick 0 is passed to make all periodic triggers
		// due.
		schedulePeriodicJobs(0);
	}

	/**
	 * Merges information from a completed job into the progress tracking
	 * information.
	 */
	private void updateProgressForCompletedJob(JobDescriptor job, ITrigger trigger)
			throws TriggerCompilationException {
		// ignore costs for jobs without scheduling commit and periodic triggers
		if (!isJobIgnoredForCost(job)) {
			// workOpen drops by the same overall cost that scheduleJob added, so a commit returns
			// to zero once all its counted jobs complete.
			workDone.inc(job.getSchedulingCommit(), trigger.getExpectedCost()
					.getCost());
			workOpen.inc(job.getSchedulingCommit(),
					-trigger.getExpectedOverallCost());
		}

		// Drops timestamps of commits no longer referenced by any queued or assigned job.
		currentTimestamp.discardUnusedTimestamps(
				globalState.getAssignedJobs(project), jobsToSchedule);
	}

	/**
	 * Schedule all post revision triggers for a given {@link EAnalysisState}.
	 * This encapsulates the rules for post-revision analysis depending on the
	 * current state of analysis.
	 * 
	 * @see {@link EAnalysisState} for explanation of triggers and analysis states.
	 */
	private void schedulePostRevisionTriggers(EAnalysisState currentState,
			CommitDescriptor commit) {
		for (Class<? extends PrivilegedTriggerBase> triggerClass : PostRevisionAnalysisTriggerRegistry
				.getInstance().getTriggers(currentState)) {
			// Cost is counted only if the trigger is not periodic, through the same test as in
			// scheduleJob.
			scheduleJob(new JobDescriptor(project, triggerClass, commit));
		}
	}

	/**
	 * Discard all scheduled jobs. Optionally, only preserve jobs up to a certain
	 * commit descriptor. If such a commit is given, jobs of privileged triggers
	 * and jobs without scheduling commit are always preserved.
	 */
	private void discardScheduledJobs(DeltaIndex deltaIndex,
			CommitDescriptor preserveCommit) throws StorageException {
		List<JobDescriptor> jobsToPreserve = new ArrayList<JobDescriptor>();

		// get the jobs that we need to keep and collect the associated deltas
		Set<String> discardDeltaNames = new HashSet<String>();
		Set<String> preserveDeltaNames = new HashSet<String>();
		for (JobDescriptor job : jobsToSchedule) {

			boolean preserveJob = false;
			if (preserveCommit != null) {

				// privileged triggers will always be preserved
				preserveJob = job.getTriggerType() == ETriggerType.PRIVILEGED
						|| job.getSchedulingCommit() == null
						|| job.getSchedulingCommit().getTimestamp() <= preserveCommit
								.getTimestamp();
			}

			if (preserveJob) {
				jobsToPreserve.add(job);
				preserveDeltaNames.addAll(job.getInputDeltaNames());
			} else {
				discardDeltaNames.addAll(job.getInputDeltaNames());
			}
		}

		jobsToSchedule.clear();
		jobsToSchedule.addAll(jobsToPreserve);

		// A delta shared by a kept job and a dropped job is not deleted.
		discardDeltaNames.removeAll(preserveDeltaNames);

		// delete the deltas in the delta index
		deltaIndex.removeValues(new ArrayList<String>(discardDeltaNames));
	}

	/** Returns the project name of this scheduler state. */
	public String getProject() {
		return project;
	}
}
