package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.JobExecutionHints;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Bookkeeping for project specific scheduling information.
 */
/* package */class ProjectSchedulerState implements Serializable {

	/**
	 * Specifies the minimum offset a merge-commit is allowed to take within a
	 * branch, in milliseconds.
	 */
	private static final int PARENT_COMMIT_MERGE_MIN_OFFSET = 10;

	/**
	 * Specifies the maximum offset a merge-commit is allowed to take within a
	 * branch, in milliseconds.
	 */
	private static final int PARENT_COMMIT_MERGE_MAX_OFFSET = 100;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The name of the managed project. */
	private final String project;

	/** The jobs to be scheduled on this project. */
	/* package */final JobQueue jobQueue = new JobQueue();

	/**
	 * The names of all periodic triggers that should not be scheduled
	 * immediately. This is for instance the case if the trigger is
	 * shouldRunToCompletion but did not yet output a commit descriptor.
	 */
	private final Set<String> nonScheduledTriggers = new HashSet<>();

	/**
	 * The names of all periodic triggers that have been scheduled externally
	 * and should be scheduled at the next periodic scheduling.
	 */
	private final Set<String> externallyScheduledTriggers = new HashSet<>();

	/** Whether periodic jobs have been scheduled at least once. */
	private boolean periodicJobsScheduled = false;

	/** Records analysis progress for a project. */
	private AnalysisProgressRecorder progressRecorder = new AnalysisProgressRecorder();

	/** The work done per commit. */
	private final CounterSet<CommitDescriptor> workDone = new CounterSet<>();

	/** The open work per commit. */
	private final CounterSet<CommitDescriptor> workOpen = new CounterSet<>();

	/** This set holds all commits for which the analysis cost should be ignored. */
	private final Set<CommitDescriptor> openCostIgnoredCommits = new HashSet<>();

	/** The current analysis state (always cached for this project) */
	private EAnalysisState analysisState = EAnalysisState.INITIAL_ANALYSIS;

	// ====================
	// Cached data
	// --------------------
	// The following data
	// is cached to provide
	// faster access. It is
	// not persistent.
	// ====================

	/** All general scheduling data related to the project. */
	private transient SchedulerState globalState;

	/** The list of defined triggers for the current project. */
	private transient List<BlockTrigger> triggers;

	/** A map which allows efficient access to triggers, mapped on their name. */
	private transient Map<String, ITrigger> triggersByName;

	/** A map which allows efficient access to triggers based on their input delta store. */
	private transient ListMap<String, BlockTrigger> triggersByDelta;

	/** Stores the scheduling count for each periodic trigger. */
	private transient CounterSet<String> periodicExecutionCounts;

	// ====================
	// File manager caches
	// ====================

	/** The cached progress index, or null. */
	private transient AnalysisProgressIndex cachedProgressIndex;

	/** The cached performance index, or null. */
	private transient PerformanceIndexBase cachedPerformanceIndex;

	/** The cached branch analysis state index, or null. */
	private transient BranchAnalysisStateIndex cachedBranchAnalysisStateIndex;

	/** The cached commit descriptor index, or null. */
	private transient CommitDescriptorIndex cachedCommitDescriptorIndex;

	/** Which commits were there previously. */
	private transient Set<CommitDescriptor> previousUnfinishedCommits = new HashSet<>();

	/** Which pre-announced commits were there previously. */
	private transient List<CommitDescriptor> previousFirstPreAnnouncedCommits = new ArrayList<>();

	// ====================
	// Implementation
	// ====================

	/** Creates a new scheduler state for a project. */
	public ProjectSchedulerState(String project, SchedulerState globalState,
			PerformanceIndexBase performanceIndex) throws StorageException {
		// globalState must be set before any job is scheduled, because existsJob and progress
		// updates read it.
		this.project = project;
		initGlobalState(globalState);
		performanceIndex.setStateChange(EAnalysisState.INITIAL_ANALYSIS);
	}

	/** Returns the trigger instances for a {@link JobDescriptor}. */
	public ITrigger getTrigger(JobDescriptor job) throws TriggerCompilationException {
		String triggerName = job.getTriggerName();

		// The map is transient and is null after deserialization or before triggers are loaded.
		if (triggersByName == null) {
			triggersByName = new HashMap<>();
		}

		// Privileged triggers are not compiled from the trigger index. They are created on first
		// request and cached.
		if (job.getTriggerType() == ETriggerType.PRIVILEGED
				&& !triggersByName.containsKey(triggerName)) {
			triggersByName.put(triggerName,
					PrivilegedTriggerBase.createTrigger(triggerName));
		}
		ITrigger trigger = triggersByName.get(triggerName);
		if (trigger == null) {
			CCSMAssert.fail("Fatal error. Trigger " + triggerName + " in project "
					+ project + " was null for job: " + job);
		}
		return trigger;
	}

	/**
	 * Loads the triggers of this project.
	 */
	public void loadTriggers(SchemaAwareStorageSystem projectStorageSystem,
			SpecificationLoader specificationLoader,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException {
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(
				TriggerIndex.class, null);
		PairList<String, String> triggerDescriptionList = triggerIndex
				.getAllEntries();

		// If any entry is empty, nothing is compiled, and the previous trigger state (null if none
		// was loaded) stays in place.
		Optional<String> errorMessage = getEmptyTriggerErrorMessage(
				triggerDescriptionList);
		if (errorMessage.isPresent()) {
			LOGGER.error(errorMessage.get());
			return;
		}

		// The old block triggers are collected before the maps are rebuilt. Otherwise removed
		// triggers could not be detected.
		List<BlockTrigger> oldBlockTriggers = new ArrayList<>();
		if (triggersByName != null) {
			oldBlockTriggers.addAll(CollectionUtils.filterAndMap(
					triggersByName.values(), trigger -> trigger instanceof BlockTrigger,
					trigger -> (BlockTrigger) trigger));
		}

		TriggerCompiler compiler = new TriggerCompiler(projectStorageSystem.getSchema(),
				specificationLoader, globalStorageSystem.getSchema());
		triggers = compiler.compile(triggerDescriptionList);

		triggersByName = new HashMap<>();
		triggersByDelta = new ListMap<>();
		for (BlockTrigger trigger : triggers) {
			triggersByName.put(trigger.getName(), trigger);
			for (String delta : trigger.getExpectedDeltaStoreNames()) {
				triggersByDelta.add(delta, trigger);
			}
		}

		// Removed block triggers stay in triggersByName so that jobs already assigned can still
		// resolve them, but their queued jobs are dropped.
		determineAndHandleRemovedTriggers(oldBlockTriggers);
		// Seconds 0 makes every periodic trigger due, subject to the exhaustion and duplicate
		// checks.
		schedulePeriodicJobs(0, false);
	}

	/** Verifies that each trigger has a name and a description. */
	private Optional<String> getEmptyTriggerErrorMessage(
			PairList<String, String> triggerDescriptions) {
		List<String> errors = new ArrayList<>();
		for (Pair<String, String> triggerDescription : triggerDescriptions) {
			String name = triggerDescription.getFirst();
			String description = triggerDescription.getSecond();
			if (StringUtils.isEmpty(name) && StringUtils.isEmpty(description)) {
				errors.add("Fatal: Empty name and empty description");
				continue;
			}
			if (StringUtils.isEmpty(name)) {
				errors.add("Empty name for description: "
						+ description);
				continue;
			}
			if (StringUtils.isEmpty(description)) {
				errors.add("Empty description for trigger: "
						+ name);
			}
		}
		if (errors.isEmpty()) {
			return Optional.empty();
		}
		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append("Empty triggers for " + project + ":");
		for (String error : errors) {
			errorMessage.append("\n" + error);
		}
		return Optional.of(errorMessage.toString());
	}

	private void determineAndHandleRemovedTriggers(
			List<BlockTrigger> oldBlockTriggers) {
		List<BlockTrigger> removedBlockTriggers = CollectionUtils.filter(
				oldBlockTriggers, trigger -> !triggersByName.containsKey(trigger.getName()));
		for (BlockTrigger removedTrigger : removedBlockTriggers) {
			triggersByName.put(removedTrigger.getName(), removedTrigger);
			jobQueue.removeJobsForTrigger(removedTrigger.getName());
		}
	}

	/**
	 * Call this method to schedule periodic jobs. Returns true if periodic jobs
	 * have been scheduled.
	 *
	 * @param seconds the current date without time, as seconds in UNIX time.
	 */
	public boolean schedulePeriodicJobs(long seconds, boolean force) {
		if (triggers == null) {
			return false;
		}
		if (periodicExecutionCounts == null) {
			// Initialize counters if required
			periodicExecutionCounts = new CounterSet<>();
		}
		boolean stateChanged = false;
		// Forcing seconds to 0 on the first call makes every periodic trigger due, because 0 is a
		// multiple of any period.
		if (!periodicJobsScheduled) {
			// On the first call, all periodic triggers are due.
			periodicJobsScheduled = true;
			seconds = 0;
			stateChanged = true;
		}
		for (BlockTrigger trigger : triggers) {
			if (shouldBeScheduledForPeriod(trigger, seconds, force)) {
				stateChanged = true;
				periodicExecutionCounts.inc(trigger.getName());
				scheduleJob(new JobDescriptor(project, ETriggerType.BLOCK,
						trigger.getName(), null, trigger.isRollbackRelevant(),
						"Scheduled as periodic job."));
			}
		}
		return stateChanged;
	}

	private boolean shouldBeScheduledForPeriod(BlockTrigger trigger, long seconds,
			boolean force) {
		if (!trigger.isPeriodic()) {
			// If not periodic, no scheduling is needed.
			return false;
		}

		// The external flag is consumed here, before the exhaustion and duplicate checks below. A
		// request is therefore used up even when no job results.
		boolean isExternallyScheduled = externallyScheduledTriggers
				.remove(trigger.getName());

		// The period can depend on how often the trigger has already run. The trigger is due when
		// seconds is a multiple of the period. For example, 86400 with a 3600 s period gives 0, so
		// it is due. With seconds 0, every period matches.
		boolean isRegularlyScheduled = seconds
				% trigger.getPeriodSeconds(
						periodicExecutionCounts.getValue(trigger.getName())) == 0;
		if (!force && !isExternallyScheduled && !isRegularlyScheduled) {
			// If not relevant for this period, not needs to be scheduled.
			return false;
		}

		if (nonScheduledTriggers.contains(trigger.getName())) {
			return false;
		}

		// Do not schedule the same job more than once
		if (existsJob(trigger.getName(), null, !isExternallyScheduled)) {
			return false;
		}

		// Do not schedule non-rollback-relevant jobs if
		// any job for the same trigger is yet scheduled or assigned
		return trigger.isRollbackRelevant()
				|| !existsJob(trigger.getName(), null, true);
	}

	/**
	 * Externally schedules a periodic trigger. It is scheduled at the next call of
	 * {@link #schedulePeriodicJobs(long, boolean)} regardless of its period, unless a
	 * job for it is still in the pending job queue.
	 */
	public void externallySchedulePeriodicTrigger(String triggerName) {
		externallyScheduledTriggers.add(triggerName);
	}

	/**
	 * Returns true if a job exists with a certain trigger name and, if the commit
	 * descriptor is not null, for that commit.
	 */
	private boolean existsJob(String triggerName, CommitDescriptor commitDescriptor,
			boolean includeAssignedJobs) {
		if (includeAssignedJobs) {
			List<JobDescriptor> currentlyAssignedJobs = globalState
					.getAssignedJobs(project);
			for (JobDescriptor job : currentlyAssignedJobs) {
				if (job.getTriggerName().equals(triggerName)
						&& job.getProjectName().equals(project)) {

					if (commitDescriptor == null || commitDescriptor
							.equals(job.getSchedulingCommit())) {
						return true;
					}
				}
			}
		}
		if (commitDescriptor == null) {
			return jobQueue.existsJob(triggerName);

		}
		return jobQueue.existsJobForCommit(triggerName, commitDescriptor);
	}

	/** Schedules a new job. */
	public void scheduleJob(JobDescriptor job) {
		LOGGER.debug("Scheduled new job " + job);

		// The job is queued before its trigger is resolved, so it stays in the queue even if
		// compilation fails below.
		jobQueue.insertJob(job);

		try {
			ITrigger trigger = getTrigger(job);
			CommitDescriptor schedulingCommit = job.getSchedulingCommit();

			// Hints are set first. The rollback check may insert a rollback job, but the cost of
			// the original job is still counted afterwards.
			setExecutionHints(job, trigger);
			checkForRollback(job, trigger, schedulingCommit);
			updateProgress(job, trigger, schedulingCommit);
		} catch (TriggerCompilationException e) {
			LOGGER.error("Failed to compile trigger during job scheduling!", e);
		}
	}

	/** Sets execution hints for job with all required delta names. */
	private void setExecutionHints(JobDescriptor job, ITrigger trigger) {
		// The triggers by delta is only null if there were exceptions while loading the
		// triggers. This will cause all jobs to remain in the queue.
		if (triggersByDelta == null) {
			return;
		}

		Collection<String> writeStores = trigger.getWriteStores();
		// Only the written stores that some trigger of this project consumes are required.
		Collection<String> requiredDeltas = CollectionUtils.intersectionSet(writeStores,
				triggersByDelta.getKeys());
		job.setExecutionHints(new JobExecutionHints(requiredDeltas));
	}

	/** Checks if the newly scheduled job might be a rollback job. */
	private void checkForRollback(JobDescriptor job, ITrigger trigger,
			CommitDescriptor schedulingCommit) {
		Optional<AnalysisProgressRecorder.ConflictInfo> conflictInfo = progressRecorder
				.getPotentialConflictInfo(schedulingCommit,
						trigger.getTransitiveWriteStores(),
						trigger instanceof PrivilegedTriggerBase);
		if (conflictInfo.isPresent()) {
			performRollback(conflictInfo.get(), job);
		}
	}

	/** Updates progress for newly scheduled job. */
	private void updateProgress(JobDescriptor job, ITrigger trigger,
			CommitDescriptor schedulingCommit) throws TriggerCompilationException {
		if (!isJobIgnoredForCost(job)) {
			workOpen.inc(schedulingCommit, trigger.getExpectedOverallCost());
		}
	}

	/** Inserts a rollback job to the given job. Changes the current state accordingly. */
	private void performRollback(AnalysisProgressRecorder.ConflictInfo conflictInfo,
			JobDescriptor rollbackJob) {

		// A rollback job never schedules another rollback, which prevents a chain of rollbacks.
		if ((RollbackTrigger.class.getName()).equals(rollbackJob.getTriggerName())) {
			// do not perform rollbacks in rollback jobs
			return;
		}
		String rollbackMessage = "Performing rollback from "
				+ conflictInfo.getConflictCommit() + " to " + rollbackJob
						.getSchedulingCommit() + " in project " + project
				+ " caused by job " + rollbackJob;

		LOGGER.warn(rollbackMessage);
		jobQueue.insertJob(new JobDescriptor(project, RollbackTrigger.class,
				rollbackJob.getSchedulingCommit(), true, rollbackMessage));

		analysisState = EAnalysisState.getAnalysisStateAfterRollback(analysisState);
	}

	/**
	 * Returns true if the analysis cost for the given job should be ignored. This is the
	 * case for pre-revision analysis (for which we do not have an exact work estimation)
	 * and periodic trigger (which are executed in periodic intervals, not
	 * history-related).
	 */
	private boolean isJobIgnoredForCost(JobDescriptor job)
			throws TriggerCompilationException {
		// A null scheduling commit marks pre-revision work.
		return job.getSchedulingCommit() == null || getTrigger(job).isPeriodic();
	}

	/** Returns true if this project has jobs for scheduling or executing. */
	public boolean hasSchedulableJobs() {
		return !jobQueue.isEmpty();
	}

	/** Checks if this project can accept external jobs. */
	public boolean canAcceptExternalJobs() {
		// The maintenance project accepts external jobs without any triggers. Other projects need
		// successfully loaded triggers.
		return "##maintenance##".equals(project) || triggers != null;
	}

	/**
	 * Returns true iff a delta name is unused, i.e. there is no scheduled job or trigger
	 * using this delta.
	 */
	public boolean isUnusedDelta(String deltaName) {
		return jobQueue.isUnusedDelta(deltaName);
	}

	/** Returns the job descriptors represented by this state. */
	public UnmodifiableList<JobDescriptor> getAllJobs() {
		return jobQueue.getAllJobs();
	}

	/** Returns the size of the job queue for this project. */
	public int getJobQueueSize() {
		return jobQueue.size();
	}

	/** Publishes the progress of a project. */
	public void publishProgress(IStorageSystemProvider storageSystemProvider,
			PerformanceMetricsIndex performanceMetricsIndex,
			Set<CommitDescriptor> commitsInProgress) throws StorageException {
		// The indexes are loaded first because the steps below write into them.
		ensureCachedIndexesLoaded(storageSystemProvider);

		Set<CommitDescriptor> unfinishedCommits = getUnfinishedCommits(commitsInProgress);
		List<CommitDescriptor> finishedCommits = updateOpenAndDoneWork(unfinishedCommits,
				performanceMetricsIndex);

		cachedProgressIndex.setProgress(getProgressForOpenCommits(),
				progressRecorder.toStateString());

		updateAnalysisStates(finishedCommits, unfinishedCommits);
	}

	private List<RevisionAnalysisProgress> getProgressForOpenCommits() {
		return CollectionUtils.map(workOpen.getKeys(), commit -> new RevisionAnalysisProgress(
				commit, workDone.getValue(commit), workOpen.getValue(commit)));
	}

	private List<CommitDescriptor> updateOpenAndDoneWork(
			Set<CommitDescriptor> unfinishedCommits,
			PerformanceMetricsIndex performanceMetricsIndex) throws StorageException {
		List<CommitDescriptor> finishedCommits = new ArrayList<>();

		// A copy of the keyset is required here to prevent concurrent modifications.
		for (CommitDescriptor commit : new ArrayList<>(workOpen.getKeys())) {
			if (unfinishedCommits.contains(commit)) {
				continue;
			}
			workOpen.remove(commit);
			workDone.remove(commit);
			performanceMetricsIndex.reportCompletedRevision();
			// The first finished commit moves the project out of the initial analysis.
			if (analysisState == EAnalysisState.INITIAL_ANALYSIS) {
				cachedPerformanceIndex.setStateChange(EAnalysisState.HISTORY_ANALYSIS);
				analysisState = EAnalysisState.HISTORY_ANALYSIS;
			}
			finishedCommits.add(commit);
		}

		// The code below is a duplicate of the prior loop, but it handles
		// commits for which we ignore the analysis cost (that is, pre-revision
		// and periodic jobs).
		openCostIgnoredCommits.removeIf(commit -> {
			if (unfinishedCommits.contains(commit)) {
				return false;
			}
			finishedCommits.add(commit);
			return true;
		});

		return finishedCommits;
	}

	/**
	 * A commit is unfinished while it is in progress on an engine or has a queued job with a
	 * scheduling commit.
	 */
	private Set<CommitDescriptor> getUnfinishedCommits(
			Set<CommitDescriptor> commitsInProgress) {
		Set<CommitDescriptor> commitsWithOpenWork = new HashSet<>();
		if (commitsInProgress != null) {
			commitsWithOpenWork.addAll(commitsInProgress);
		}
		commitsWithOpenWork.addAll(jobQueue.getAllNonNullSchedulingCommits());
		return commitsWithOpenWork;
	}

	private void ensureCachedIndexesLoaded(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		// All three indexes are reopened if any one of them is missing. performReanalysis clears
		// them to force this.
		if (cachedPerformanceIndex == null || cachedProgressIndex == null
				|| cachedBranchAnalysisStateIndex == null) {
			SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					storageSystemProvider.openStorageSystem(project));

			cachedProgressIndex = projectStorageSystem
					.openProjectIndex(AnalysisProgressIndex.class, null);
			cachedPerformanceIndex = projectStorageSystem
					.openProjectIndex(ProjectPerformanceIndex.class, null);
			cachedBranchAnalysisStateIndex = projectStorageSystem
					.openProjectIndex(BranchAnalysisStateIndex.class, null);
		}
	}

	private void updateAnalysisStates(List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits) throws StorageException {
		updateProjectAnalysisState(unfinishedCommits);

		List<CommitDescriptor> firstPreAnnouncedCommits = jobQueue
				.getFirstPreAnnouncedCommits();
		Set<String> branchesToUpdateState = calculateChangedBranches(finishedCommits,
				unfinishedCommits, firstPreAnnouncedCommits);

		if (!branchesToUpdateState.isEmpty()) {
			cachedBranchAnalysisStateIndex.updateBranchAnalysisStates(
					branchesToUpdateState, finishedCommits, unfinishedCommits,
					firstPreAnnouncedCommits);
		}
	}

	/** Determines the branches that need to be updated. */
	private Set<String> calculateChangedBranches(List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits,
			List<CommitDescriptor> firstPreAnnouncedCommits) {
		Set<String> branchesToUpdate = new HashSet<>();
		branchesToUpdate
				.addAll(CollectionUtils.map(finishedCommits, CommitDescriptor::getBranchName));

		// Without a previous state (e.g. after deserialization), only the branches of
		// the finished commits are updated.
		if (previousUnfinishedCommits != null && previousFirstPreAnnouncedCommits != null) {
			branchesToUpdate.addAll(getBranchesOfDifferenceSet(
					previousFirstPreAnnouncedCommits, firstPreAnnouncedCommits));
			branchesToUpdate.addAll(getBranchesOfDifferenceSet(previousUnfinishedCommits,
					unfinishedCommits));
		}

		// These are kept for the next call, so only branches whose sets changed since then are
		// updated.
		previousFirstPreAnnouncedCommits = firstPreAnnouncedCommits;
		previousUnfinishedCommits = unfinishedCommits;

		return branchesToUpdate;
	}

	private static List<String> getBranchesOfDifferenceSet(
			Collection<CommitDescriptor> previousCommits,
			Collection<CommitDescriptor> currentCommits) {
		// These are the branches of commits in currentCommits that are not in previousCommits.
		return CollectionUtils.map(
				CollectionUtils.differenceSet(currentCommits, previousCommits),
				CommitDescriptor::getBranchName);
	}

	/** Updates the project analysis state. */
	private void updateProjectAnalysisState(Set<CommitDescriptor> unfinishedCommits)
			throws StorageException {

		// Set to live state in case we are in an intermediate state
		if (EAnalysisState.INTERMEDIATE_ANALYSIS_STATES.contains(analysisState)
				&& jobQueue.isEmpty() && unfinishedCommits.isEmpty()
				&& globalState.getAssignedJobs(project).isEmpty()) {
			analysisState = EAnalysisState.LIVE_ANALYSIS;
			cachedPerformanceIndex.setStateChange(EAnalysisState.LIVE_ANALYSIS);
		}

		cachedProgressIndex.setAnalysisState(analysisState);
	}

	/**
	 * Extracts the next job that can be scheduled to an engine instance. Returns null if
	 * no job can be scheduled.
	 */
	public JobDescriptor extractNextAssignableJob(
			IStorageSystemProvider storageSystemProvider, boolean isDeleting)
			throws TriggerCompilationException, StorageException {
		CommitDescriptorIndex commitDescriptorIndex = null;
		// The maintenance project and deleting runs extract jobs without a commit descriptor
		// index.
		if (!"##maintenance##".equals(project) && !isDeleting) {
			if (cachedCommitDescriptorIndex == null) {
				SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
						storageSystemProvider.openStorageSystem(project));
				cachedCommitDescriptorIndex = projectStorageSystem
						.openProjectIndex(CommitDescriptorIndex.class, null);
			}
			commitDescriptorIndex = cachedCommitDescriptorIndex;
		}
		JobDescriptor nextJob = jobQueue.extractNextAssignableJob(
				globalState.getAssignedJobs(project), commitDescriptorIndex, isDeleting,
				this::getTrigger);
		if (nextJob != null) {
			CommitDescriptor schedulingCommit = nextJob.getSchedulingCommit();
			// Recording the written stores at extraction time lets later scheduled jobs detect
			// conflicts with this commit.
			progressRecorder.updateWrittenStores(schedulingCommit,
					getTrigger(nextJob).getWriteStores());
		}
		return nextJob;
	}

	/**
	 * Performs some cleanup jobs if you know that the job returned from
	 * {@link #extractNextAssignableJob(IStorageSystemProvider, boolean)} resulted in an
	 * empty delta file
	 */
	public void completeEmptyDeltaJob(JobDescriptor job) {
		ITrigger trigger = triggersByName.get(job.getTriggerName());
		if (!trigger.isPeriodic()) {
			// empty deltas can only be present if the trigger is periodic
			return;
		}

		CommitDescriptor outputCommit = job.getOutputCommit();
		if (outputCommit instanceof RollbackRequestedCommitDescriptor) {
			// we cannot look into requested rollback commits
			return;
		}

		if (outputCommit instanceof RichCommitDescriptor) {
			RichCommitDescriptor richOutputCommit = (RichCommitDescriptor) outputCommit;
			scheduleJobsFromHints(job, richOutputCommit.getSchedulingHints());
			// Pre-announcements are inserted even though this job produced no delta.
			jobQueue.insertPreAnnouncements(
					richOutputCommit.getSchedulingPreAnnouncements());
		} else if (trigger.isRunToExhaustion()) {
			LOGGER.info("Marking trigger " + job.getTriggerName() + " as exhausted");
			// An exhausted trigger is no longer scheduled periodically. Only performReanalysis
			// clears this set.
			nonScheduledTriggers.add(job.getTriggerName());
		}
	}

	/**
	 * Registers a new delta produced by a job outputting commit information.
	 *
	 * @param store Name of delta store.
	 * @param deltaId Id of produced delta.
	 */
	public void insertNewDeltaFromJob(JobDescriptor job, String store, String deltaId,
			IStorageSystemProvider rootStorageSystemProvider)
			throws TriggerCompilationException, StorageException {
		CommitDescriptor outputCommit = job.getOutputCommit();
		// A hints-only commit assigns no deltas and is not stored, but its hints and
		// pre-announcements are still processed.
		boolean onlyHints = RichCommitDescriptor.isOnlyHints(outputCommit);

		// This is null when no trigger consumes the store.
		List<BlockTrigger> acceptingTriggers = triggersByDelta.getCollection(store);
		if (acceptingTriggers != null && !onlyHints) {
			for (BlockTrigger trigger : acceptingTriggers) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Assigning delta " + deltaId + " to trigger "
							+ trigger);
				}
				assignDeltaToJob(job, trigger, store, deltaId);
			}
		}
		if (getTrigger(job).isPeriodic()
				&& outputCommit instanceof ParentedCommitDescriptor) {
			if (!onlyHints) {
				storeCommit((ParentedCommitDescriptor) outputCommit,
						rootStorageSystemProvider);
			}
			if (outputCommit instanceof RichCommitDescriptor
					&& !(outputCommit instanceof RollbackRequestedCommitDescriptor)) {
				RichCommitDescriptor richOutputCommit = (RichCommitDescriptor) outputCommit;

				scheduleJobsFromHints(job, richOutputCommit.getSchedulingHints());

				jobQueue.insertPreAnnouncements(
						richOutputCommit.getSchedulingPreAnnouncements());
			}
		}
	}

	/**
	 * Stores a commit descriptor for later use. This method also performs modifications of
	 * commit descriptors / parents.
	 */
	/* package */void storeCommit(ParentedCommitDescriptor commit,
			IStorageSystemProvider rootStorageSystemProvider) throws StorageException {
		SchemaAwareStorageSystem schemaAwareStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(project));
		CommitDescriptorIndex commitDescriptorIndex = schemaAwareStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> existingCommits = commitDescriptorIndex
				.getCommitsForBranch(commit.getBranchName());
		// The binary search relies on the branch's commits being sorted by the natural ordering of
		// CommitDescriptor. A non-negative result means an equal commit is already stored.
		int index = Collections.binarySearch(existingCommits, commit);

		if (index >= 0) {
			// commit already known
			return;
		}

		// index is calculated from the insertion point
		index = -index - 1;

		// With no earlier commit on the branch, every parent, including the first, is moved to its
		// merge point. Otherwise the branch predecessor becomes the first parent and only the
		// remaining parents are adjusted.
		if (index == 0) {
			commit = adjustParents(commit, commitDescriptorIndex, false);
		} else {
			commit = adjustParent(commit, existingCommits.get(index - 1),
					commitDescriptorIndex);
			commit = adjustParents(commit, commitDescriptorIndex, true);
		}
		commitDescriptorIndex.insertCommit(commit);

		// If a later commit exists on the branch, it is re-inserted with the new commit as its
		// first parent, so the branch chain stays unbroken.
		if (index < existingCommits.size()) {
			commitDescriptorIndex.insertCommit(adjustParent(
					existingCommits.get(index), commit, commitDescriptorIndex));
		}

		// This runs after insertion, so the new commit is part of the index when other commits are
		// compared against it.
		checkForMergeRollback(commit, commitDescriptorIndex);
	}

	/**
	 * Checks if a rollback request should be inserted because of a commit with identical
	 * parent to within the defined offsets.
	 */
	private void checkForMergeRollback(ParentedCommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		if (commit.getFirstParentCommit() == null) {
			// not a commit that requires comparison
			return;
		}
		// This is the offset between the commit and its first parent. For example, 1050 - 1000 =
		// 50 ms, which is inside the 10..100 ms window.
		long timestampOffset = commit.getTimestamp()
				- commit.getFirstParentCommit().getTimestamp();
		if (!isInMergeWindow(timestampOffset)) {
			return;
		}

		List<ParentedCommitDescriptor> rollbackParents = findOtherCommitsWithIdenticalParent(
				commit, commitDescriptorIndex);

		if (rollbackParents.isEmpty()) {
			// we found no other commits - no rollback necessary
			return;
		}
		String rollbackReason = "Performing rollback, caused by " + commit + ", to "
				+ rollbackParents + " in project '" + project
				+ "'. Caused by possible merge of external uploads.";

		LOGGER.warn(rollbackReason);

		// Each rollback target is 1 ms before the conflicting commit, so that commit itself is
		// analyzed again.
		RollbackRequestedCommitDescriptor schedulingCommit = new RollbackRequestedCommitDescriptor(
				CollectionUtils.map(rollbackParents,
						descriptor -> new CommitDescriptor(descriptor.getBranchName(),
								descriptor.getTimestamp() - 1)),
				rollbackReason);
		jobQueue.insertJob(new JobDescriptor(project, RollbackTrigger.class,
				schedulingCommit, true, rollbackReason));
	}

	/** Returns true, iff the offset is within the merge window. */
	/* package */static boolean isInMergeWindow(long timestampOffset) {
		return timestampOffset >= PARENT_COMMIT_MERGE_MIN_OFFSET
				&& timestampOffset <= PARENT_COMMIT_MERGE_MAX_OFFSET;
	}

	private static List<ParentedCommitDescriptor> findOtherCommitsWithIdenticalParent(
			ParentedCommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		return CollectionUtils.filter(commitDescriptorIndex.getAllCommits(),
				descriptor -> hasIdenticalParent(commit, descriptor));
	}

	private static boolean hasIdenticalParent(ParentedCommitDescriptor commit,
			ParentedCommitDescriptor otherCommit) {
		// A match must be on a different branch, be newer than the commit, and list the commit's
		// first parent among its own parents.
		return !commit.getBranchName().equals(otherCommit.getBranchName())
				&& commit.getTimestamp() < otherCommit.getTimestamp() && otherCommit
						.getParentCommits().contains(commit.getFirstParentCommit());
	}

	/**
	 * Adjusts the parents of the given commit: parents are replaced by their merge-point.
	 * If onlyMergeParents is true, the first parent is kept unchanged.
	 */
	private static ParentedCommitDescriptor adjustParents(
			ParentedCommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex,
			boolean onlyMergeParents) throws StorageException, AssertionError {
		int parentsToKeep = 0;
		if (onlyMergeParents) {
			parentsToKeep = 1;
		}

		List<CommitDescriptor> parentCommits = commit.getParentCommits();

		if (parentCommits.size() <= parentsToKeep) {
			return commit;
		}

		List<CommitDescriptor> newParents = new ArrayList<>();

		for (int i = 0; i < parentsToKeep; i++) {
			newParents.add(parentCommits.get(i));
		}

		for (int i = parentsToKeep; i < parentCommits.size(); i++) {
			newParents.add(determineAdjustedParent(commit, parentCommits.get(i),
					commitDescriptorIndex));
		}

		return new ParentedCommitDescriptor(commit, newParents);
	}

	/** Determines the adjusted parent for the given parent commit. */
	private static CommitDescriptor determineAdjustedParent(
			ParentedCommitDescriptor commit, CommitDescriptor parentCommit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// The merge window runs from parent + 10 ms to the smaller of commit - 1 ms and parent +
		// 100 ms. For example, parent 1000 and commit 1050 give the window 1010..1049.
		long minMergeTimestamp = parentCommit.getTimestamp()
				+ PARENT_COMMIT_MERGE_MIN_OFFSET;
		long maxMergeTimestamp = Math.min(commit.getTimestamp() - 1,
				parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MAX_OFFSET);

		// check if merge window is inverted
		if (maxMergeTimestamp < minMergeTimestamp) {
			return parentCommit;
		}

		// The bounds are widened by 1 ms on each side so that commits exactly at the window edges
		// are found.
		List<CommitDescriptor> potentialNewParents = commitDescriptorIndex
				.getAllCommitsOnBranchBetween(
						new CommitDescriptor(parentCommit.getBranchName(),
								minMergeTimestamp - 1),
						new CommitDescriptor(parentCommit.getBranchName(),
								maxMergeTimestamp + 1));
		if (potentialNewParents.isEmpty()) {
			return parentCommit;
		}

		// get the most recent one
		return Collections.max(potentialNewParents);
	}

	/** Adjusts the parent of adjustee by trying to merge them without changing adjustee */
	private static ParentedCommitDescriptor adjustParent(
			ParentedCommitDescriptor adjustee, ParentedCommitDescriptor newParent,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// The new parent always comes first. The old first parent is kept only if it cannot be
		// reached by walking back from the new parent.
		List<CommitDescriptor> newParents = new ArrayList<>();
		newParents.add(newParent);

		if (adjustee.getFirstParentCommit() != null && !isTransitivelyReachable(
				adjustee.getFirstParentCommit(), newParent, commitDescriptorIndex)) {
			newParents.add(adjustee.getFirstParentCommit());
		}

		// Only adds other parents that are not on the branch of the new first parent.
		newParents
				.addAll(CollectionUtils.filter(adjustee.getOtherParentCommits(),
						parent -> !parent.getBranchName()
								.equals(newParent.getBranchName())));

		return new ParentedCommitDescriptor(adjustee, newParents);
	}

	/**
	 * Returns true iff searchTarget can be reached by going back in the commit tree from
	 * the search start. Parents are constructed by definition in the first parent
	 * commits, if exist.
	 */
	private static boolean isTransitivelyReachable(CommitDescriptor searchTarget,
			CommitDescriptor searchStart, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// This walks back along first parents only. It stops once the walk is older than the
		// target, because no earlier commit can equal it.
		while (searchTarget.getTimestamp() <= searchStart.getTimestamp()) {
			if (searchTarget.equals(searchStart)) {
				return true;
			}
			searchStart = commitDescriptorIndex.getCommit(searchStart)
					.getFirstParentCommit();
			if (searchStart == null) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Schedules periodic jobs for the given hints. This must only be called if a periodic
	 * trigger generates delta for several branches at once.
	 */
	private void scheduleJobsFromHints(JobDescriptor job,
			List<CommitDescriptor> schedulingHints) {
		// schedule additional jobs for given hints if
		// they do not already exists
		for (CommitDescriptor schedulingHint : schedulingHints) {
			// Hints only add jobs for commits that have neither a queued nor an assigned job for
			// this trigger.
			if (!existsJob(job.getTriggerName(), schedulingHint, true)) {
				JobDescriptor newJob = new JobDescriptor(project, job.getTriggerType(),
						job.getTriggerName(), schedulingHint, job.isRollbackRelevant(),
						"Scheduled due to scheduling hint " + schedulingHint);
				scheduleJob(newJob);
			}
		}
	}

	/** Either adds the delta to an existing job, or spawns a new job. */
	private void assignDeltaToJob(JobDescriptor job, BlockTrigger trigger, String store,
			String deltaId) {
		// An existing queued job takes the delta if possible. Only otherwise is a new job spawned.
		if (jobQueue.assignDeltaToExistingJob(job, trigger, store, deltaId)) {
			return;
		}
		CCSMAssert.isFalse(job.getOutputCommit() == null,
				"May not spawn jobs from an invalid commit. Job: " + job);

		JobDescriptor newJob = new JobDescriptor(project, ETriggerType.BLOCK,
				trigger.getName(),
				createCleanParentedCommitDescriptor(job.getOutputCommit()),
				job.isRollbackRelevant(), "Scheduling due to delta from store " + store);
		newJob.addInputDeltaName(store, deltaId);
		scheduleJob(newJob);
	}

	/**
	 * Completely removes any pre-announcements from a commit descriptor, which has a
	 * valid parent.
	 */
	private static CommitDescriptor createCleanParentedCommitDescriptor(
			CommitDescriptor commit) {
		List<CommitDescriptor> parents = Collections.emptyList();
		if (commit instanceof ParentedCommitDescriptor) {
			parents = ((ParentedCommitDescriptor) commit).getParentCommits();
		}
		// A plain ParentedCommitDescriptor is built so that hints and pre-announcements are not
		// carried into new jobs. Non-parented commits get no parents.
		return new ParentedCommitDescriptor(commit, parents);
	}

	/** Completes a job and updates process bar etc. accordingly. */
	public void completeJob(JobDescriptor job, DeltaIndex deltaIndex,
			IStorageSystemProvider rootStorageSystemProvider,
			SpecificationLoader specificationLoader)
			throws TriggerCompilationException, StorageException {
		CommitDescriptor outputCommit = job.getOutputCommit();

		// A requested rollback returns before the progress update and the post-trigger action.
		if (outputCommit instanceof RollbackRequestedCommitDescriptor) {
			performRequestedRollback(job);
			return;
		} else if (RichCommitDescriptor.isScheduleExternalDataTriggers(outputCommit)) {
			scheduleExternalDataTriggers();
		}

		ITrigger trigger = getTrigger(job);
		// Progress is updated before any follow-up jobs are scheduled.
		updateProgressForCompletedJob(job, trigger);

		// Post-revision jobs are only scheduled for periodic triggers that produced
		// deltas for a commit.
		if (trigger.isPeriodic() && outputCommit != null
				&& !RichCommitDescriptor.isOnlyHints(outputCommit)
				&& !job.getOutputDeltaNames().isEmpty()) {
			schedulePostRevisionTriggers(analysisState, outputCommit,
					rootStorageSystemProvider);
		}

		switch (trigger.getPostTriggerSchedulerAction()) {
		case NONE:
			break;

		case DISCARD_PENDING_FUTURE_JOBS:
			// The output commit is preserved, together with older commits on its branch and its
			// hints.
			discardScheduledJobs(deltaIndex, outputCommit);
			// schedulePeriodicJobs should be called with force as section
			// periodical triggers may already be registered (the announce and
			// completion of a trigger are performed in two separate threads)
			schedulePeriodicJobs(0, true);
			break;

		// Deleting all scheduled jobs should be performed without checking the commit
		// descriptor.
		case DELETE_PROJECT:
			// Null preserves nothing, so every queued job is discarded.
			discardScheduledJobs(deltaIndex, null);
			// schedule no more jobs for this project
			break;

		case REANALYZE_PROJECT:
			performReanalysis(deltaIndex, rootStorageSystemProvider, specificationLoader);
			break;
		default:
			CCSMAssert
					.fail("Unknown action: " + trigger.getPostTriggerSchedulerAction());
			break;
		}
	}

	/** Schedules all external data triggers for this project. */
	private void scheduleExternalDataTriggers() {
		if (triggers == null) {
			// No project triggers loaded yet. This is usually the case
			// for projects which fail to run at all due to missing or
			// wrong configurations
			return;
		}

		for (BlockTrigger trigger : triggers) {
			if (trigger.isExternalDataTrigger()
					&& !jobQueue.existsJobForCommit(trigger.getName(), null)) {

				JobDescriptor newJob = new JobDescriptor(project, ETriggerType.BLOCK,
						trigger.getName(), null, trigger.isRollbackRelevant(),
						"Scheduled as external data trigger.");
				scheduleJob(newJob);
			}
		}
	}

	/** Performs a rollback on request. */
	private void performRequestedRollback(JobDescriptor job) {
		// Only a RollbackRequestedCommitDescriptor carries the rollback targets and reason used
		// below.
		CCSMAssert.isTrue(job.getOutputCommit() instanceof RollbackRequestedCommitDescriptor,
				"Rollbacks may only be requested by commits of class "
						+ RollbackRequestedCommitDescriptor.class.getSimpleName());

		RollbackRequestedCommitDescriptor outputCommit = (RollbackRequestedCommitDescriptor) job
				.getOutputCommit();

		LOGGER.warn("Performing rollback on request of trigger " + job.getTriggerName()
				+ " to " + outputCommit + " in project " + project + ". "
				+ outputCommit.getRollbackReason());
		jobQueue.insertJob(new JobDescriptor(project, RollbackTrigger.class,
				outputCommit, true, outputCommit.getRollbackReason()));

		// Both rollback paths move the analysis state the same way.
		analysisState = EAnalysisState.getAnalysisStateAfterRollback(analysisState);
	}

	/**
	 * Discards all scheduled jobs for the project, initializes the state for {@link
	 * EAnalysisState#INITIAL_ANALYSIS}, removes all existing deltas, and reanalyzes the
	 * revision history and all live data triggers.
	 */
	private void performReanalysis(DeltaIndex deltaIndex,
			IStorageSystemProvider storageSystemProvider,
			SpecificationLoader specificationLoader)
			throws StorageException, TriggerCompilationException {
		// clears the job queue
		discardScheduledJobs(deltaIndex, null);

		// re-initialize data
		progressRecorder = new AnalysisProgressRecorder();

		// re-create project storage
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				storageSystemProvider.openStorageSystem(project));
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(
				MetaIndex.class, null);

		ProjectIndex projectIndex = IndexUtils.openProjectIndex(storageSystemProvider);
		// The old project info is read before removal so it can be restored if re-creation fails.
		ProjectInfo oldProjectInfo = projectIndex.getProjectWithoutAliasResolution(project);
		projectIndex.removeValue(project);

		ProjectConfiguration projectConfiguration = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		projectConfiguration.setEmbeddedProfile(null);
		try {
			new ProjectCreator(storageSystemProvider, new LocalMessageBroker(),
					specificationLoader, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS)
							.createProject(projectConfiguration, false, false);
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error re-creating project " + projectConfiguration.getName(),
					e);
			// Restoring the old info keeps the project registered, although its jobs were already
			// discarded.
			projectIndex.setProject(oldProjectInfo);
		}

		// setup state
		projectStorageSystem = new SchemaAwareStorageSystem(
				storageSystemProvider.openStorageSystem(project));
		// Nulling the caches makes ensureCachedIndexesLoaded and extractNextAssignableJob reopen
		// them from the re-created storage.
		cachedPerformanceIndex = null;
		cachedProgressIndex = null;
		cachedBranchAnalysisStateIndex = null;
		cachedCommitDescriptorIndex = null;
		workDone.clear();
		workOpen.clear();

		// loadTriggers already schedules periodic jobs, but exhausted triggers are skipped there
		// because nonScheduledTriggers is not yet cleared.
		loadTriggers(projectStorageSystem, specificationLoader,
				IndexUtils.getGlobalPartition(storageSystemProvider));
		analysisState = EAnalysisState.INITIAL_ANALYSIS;

		IndexUtils.openPerformanceIndex(project, storageSystemProvider)
				.setStateChange(EAnalysisState.INITIAL_ANALYSIS);

		// re-initialize scheduling
		nonScheduledTriggers.clear();
		// This forced call, made after clearing, also schedules the formerly exhausted triggers.
		schedulePeriodicJobs(0, true);
	}

	/**
	 * Updates work open and done. Also discards unused timestamps in
	 * {@link #progressRecorder}.
	 */
	private void updateProgressForCompletedJob(JobDescriptor job, ITrigger trigger)
			throws TriggerCompilationException {

		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		if (isJobIgnoredForCost(job)) {
			if (schedulingCommit != null) {
				openCostIgnoredCommits.add(schedulingCommit);
			}
		} else {

			// Done work grows by this step's cost. Open work shrinks by the full cost added when
			// the job was scheduled.
			workDone.inc(schedulingCommit, trigger.getExpectedCost().getCost());

			workOpen.inc(schedulingCommit, -trigger.getExpectedOverallCost());
		}

		// Timestamps no longer referenced by any assigned or queued job are dropped.
		progressRecorder.discardUnusedTimestamps(globalState.getAssignedJobs(project),
				jobQueue.getAllNonNullSchedulingCommits());
	}

	/**
	 * Schedules all post-revision triggers that the trigger index defines for the given
	 * analysis state.
	 *
	 * @param commit the commit of the job that triggered additional triggers.
	 */
	private void schedulePostRevisionTriggers(EAnalysisState currentState,
			CommitDescriptor commit, IStorageSystemProvider rootStorageSystemProvider)
			throws StorageException {
		commit = createCleanParentedCommitDescriptor(commit);

		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(project));
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(
				TriggerIndex.class, null);

		for (Class<? extends PrivilegedTriggerBase> triggerClass : triggerIndex
				.getPostRevisionAnalysisTriggers(currentState)) {

			scheduleJob(
					new JobDescriptor(project, triggerClass, commit,
							"Post revision trigger for commit " + commit));
		}
	}

	/**
	 * Deletes the current job queue and clears all job-specific state information like
	 * cached progress. Also clears no longer required delta names from the {@link
	 * DeltaIndex}.
	 * <p>
	 * If preserveCommit is non-null, then all commits for the same branch with lower or
	 * equal timestamp are preserved, as well as all hints associated with the
	 * preserveCommit. All other jobs are deleted from the queue.
	 *
	 * @param preserveCommit the commit with highest priority for this branch. Can be null
	 *            and will be superseded by any other job for the same branch. All other
	 *            jobs will be removed.
	 */
	private void discardScheduledJobs(DeltaIndex deltaIndex, CommitDescriptor preserveCommit)
			throws StorageException {
		// Execution counts restart, so period lengths that depend on the count start over.
		// schedulePeriodicJobs re-creates the counter set.
		periodicExecutionCounts = null;

		Map<String, Long> timestampForBranch = buildTimestampForBranchMap(preserveCommit);

		// update progress for all branches that have a newer timestamp
		for (Map.Entry<String, Long> entry : timestampForBranch.entrySet()) {
			// Progress after the preserved timestamp is discarded on each branch.
			progressRecorder.discardFutureProgress(entry.getKey(), entry.getValue());
		}

		Set<String> discardDeltaNames = jobQueue.discardScheduledJobs(preserveCommit,
				timestampForBranch, this::getTrigger);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Batch removing deltas: " + discardDeltaNames);
		}

		// remove potentially unused deltas
		deltaIndex.removeValues(new ArrayList<>(discardDeltaNames));
	}

	/**
	 * Builds a map of branch names to the timestamps that have to be preserved, taken
	 * from the preserve commit and its scheduling hints.
	 */
	private static Map<String, Long> buildTimestampForBranchMap(
			CommitDescriptor preserveCommit) {
		Map<String, Long> timestampForBranch = new HashMap<>();
		if (preserveCommit != null) {
			timestampForBranch.put(preserveCommit.getBranchName(),
					preserveCommit.getTimestamp());

			if (preserveCommit instanceof RichCommitDescriptor) {
				RichCommitDescriptor richPreserveCommit = (RichCommitDescriptor) preserveCommit;

				for (CommitDescriptor commit : richPreserveCommit.getSchedulingHints()) {
					// putIfAbsent keeps the preserve commit's own timestamp if a hint names the
					// same branch.
					timestampForBranch.putIfAbsent(commit.getBranchName(),
							commit.getTimestamp());
				}
			}
		}
		return timestampForBranch;
	}

	/** Get the project id. */
	public String getProject() {
		return project;
	}

	/** Sets the global state. It may only be set once. */
	public void initGlobalState(SchedulerState globalState) {
		// globalState is transient, so it is null again after deserialization and can then be set
		// once more.
		if (this.globalState != null) {
			CCSMAssert.fail(
					"Trying to re-init scheduler state on project state although it is already set. This should never happen!");
		}
		this.globalState = globalState;
	}
}
