package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Stream;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.SetMap;

/** Finds the best job that can be currently assigned. */
class BestAssignableJobFinder {

	/**
	 * Limit on the number of commits per branch to consider, in order to
	 * prevent performance problems in setups with a huge number of jobs with
	 * unassigned commits and jobs that consistently fail to be scheduled
	 * (e.g. because of isolation).
	 */
	private static final int PER_BRANCH_COMMIT_LIMIT = 10;

	/**
	 * Limit on the overall number of commits to consider, in order to
	 * prevent performance problems in setups with a huge number of jobs with
	 * unassigned commits and jobs that consistently fail to be scheduled
	 * (e.g. because of isolation).
	 */
	private static final int OVERALL_COMMIT_LIMIT = 100;

	/** All currently assigned jobs. */
	private final List<JobDescriptor> assignedJobs;

	/** The candidate jobs by their scheduling commit. */
	private final JobQueue.SortedCommitToJobListMap jobsBySchedulingCommit;

	/** Pre-announced scheduling timestamps by branch name. */
	private final Map<String, SortedSet<Long>> schedulingPreAnnouncements;

	/** A function to resolve jobs to triggers. */
	private final FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerResolver;

	/** Write stores of the assigned jobs by their scheduling commit. */
	private final SetMap<CommitDescriptor, String> currentlyWrittenStores = new SetMap<>();

	/**
	 * Write stores of the assigned jobs with a concurrency mode other than
	 * parallel, by their scheduling commit.
	 */
	private final SetMap<CommitDescriptor, String> currentlyWrittenIsolatedStores = new SetMap<>();

	/**
	 * Transitive write stores of the assigned and candidate jobs by their
	 * scheduling commit.
	 */
	private final SetMap<CommitDescriptor, String> transitiveWriteSetByCommit = new SetMap<>();

	/**
	 * Transitive write-blocking read stores of the assigned and candidate
	 * jobs by their scheduling commit.
	 */
	private final SetMap<CommitDescriptor, String> transitiveWriteBlockingReadSetByCommit = new SetMap<>();

	/**
	 * Cross-commit blocking write stores of the currently assigned jobs. New
	 * jobs writing these stores are blocked.
	 */
	private final Set<String> usedCrossCommitWriteBlockingStores = new HashSet<>();

	/** Index containing the commit data, used to determine commit parents. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** Cache for the parented commits. */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommitCache = new HashMap<>();

	/**
	 * Cache of whether a scheduling commit is blocked by assigned parent
	 * candidates or pre-announcements.
	 */
	private final Map<CommitDescriptor, Boolean> blockedSchedulingCommits = new HashMap<>();

	/** Constructor. */
	public BestAssignableJobFinder(List<JobDescriptor> assignedJobs,
			JobQueue.SortedCommitToJobListMap jobsBySchedulingCommit,
			Map<String, SortedSet<Long>> schedulingPreAnnouncements,
			FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerResolver,
			CommitDescriptorIndex commitDescriptorIndex,
			boolean onlyPriviledged) throws TriggerCompilationException {
		this.assignedJobs = assignedJobs;
		this.schedulingPreAnnouncements = schedulingPreAnnouncements;
		if (onlyPriviledged) {
			this.jobsBySchedulingCommit = filterToProviledged(
					jobsBySchedulingCommit);
		} else {
			this.jobsBySchedulingCommit = jobsBySchedulingCommit;
		}
		this.triggerResolver = triggerResolver;
		this.commitDescriptorIndex = commitDescriptorIndex;

		// Must run before the transitive sets are filled and before any lookup; every later check
		// reads these maps, and a trigger that fails to compile aborts construction.
		fillCurrentlyWrittenStores();
		fillTransitiveReadWriteSets(this.assignedJobs);
		// Candidate jobs are added next to the assigned ones, so a candidate at an earlier commit
		// blocks later commits even before it is assigned.
		fillTransitiveReadWriteSets(this.jobsBySchedulingCommit.getValues());
	}

	/** Returns a reduced job set containing only privileged jobs. */
	private static JobQueue.SortedCommitToJobListMap filterToProviledged(
			JobQueue.SortedCommitToJobListMap jobsBySchedulingCommit) {
		JobQueue.SortedCommitToJobListMap filtered = new JobQueue.SortedCommitToJobListMap();
		for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
			if (job.getTriggerType() == ETriggerType.PRIVILEGED) {
				filtered.add(job.getSchedulingCommit(), job);
			}
		}
		return filtered;
	}

	/**
	 * Fills the sets of stores written by the assigned jobs, associated with
	 * their scheduling commit, and the used cross-commit blocking stores.
	 */
	private void fillCurrentlyWrittenStores() throws TriggerCompilationException {
		for (JobDescriptor job : assignedJobs) {
			ITrigger trigger = triggerResolver.apply(job);
			currentlyWrittenStores.addAll(job.getSchedulingCommit(),
					trigger.getWriteStores());

			if (trigger.getConcurrency() != ETriggerConcurrency.PARALLEL) {
				currentlyWrittenIsolatedStores.addAll(
						job.getSchedulingCommit(),
						trigger.getWriteStores());
			}

			usedCrossCommitWriteBlockingStores.addAll(trigger
					.getCrossCommitBlockingWriteStores());
		}
	}

	/** Adds the transitive sets for the given job descriptors. */
	private void fillTransitiveReadWriteSets(List<JobDescriptor> jobs)
			throws TriggerCompilationException {
		for (JobDescriptor job : jobs) {
			ITrigger trigger = triggerResolver.apply(job);
			transitiveWriteSetByCommit.addAll(job.getSchedulingCommit(),
					trigger.getTransitiveWriteStores());
			transitiveWriteBlockingReadSetByCommit.addAll(
					job.getSchedulingCommit(),
					trigger.getTransitiveWriteBlockingReadStores());
		}
	}

	/**
	 * Determines one of the best jobs that ought to be executed as the next
	 * one and can be executed right now. Returns null if there is none.
	 */
	public JobDescriptor findBestAssignableJob()
			throws TriggerCompilationException, StorageException {
		if (isFullyIsolatedJobRunning()) {
			return null;
		}

		for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
			// A queued fully isolated job takes over scheduling: it is returned only when nothing
			// is assigned, and otherwise nothing else may start, so running jobs drain first.
			if (triggerResolver.apply(job)
					.getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				if (assignedJobs.isEmpty()) {
					return job;
				}
				return null;
			}
		}

		if (isRollbackRunningForNonPreCommitBranch()) {
			return null;
		}

		// Jobs without a scheduling commit are tried first; only when none of them can run are
		// commit-bound jobs considered.
		if (jobsBySchedulingCommit.containsCollection(null)) {
			JobDescriptor job = findBestAssignableJob(null);
			if (job != null) {
				return job;
			}
		}

		return findBestNormalAssignableJob();
	}

	/** Returns if a rollback is running for a non pre-commit branch. */
	private boolean isRollbackRunningForNonPreCommitBranch() {
		return rollbackJobs().anyMatch(
				(job) -> !PreCommitUtils.isPrecommitJob(job));
	}

	/** Returns if a rollback is running for a pre-commit branch. */
	private boolean isRollbackRunningForAnyPreCommitBranch() {
		return rollbackJobs().anyMatch(PreCommitUtils::isPrecommitJob);
	}

	/** Returns the stream of currently running rollback jobs. */
	private Stream<JobDescriptor> rollbackJobs() {
		return assignedJobs.stream()
				.filter(job -> RollbackTrigger.isRollbackTriggerJob(job));
	}

	/**
	 * Determines one of the best jobs with a scheduling commit associated
	 * that ought to be executed as the next one and can be executed right
	 * now. Returns null if there is none.
	 */
	private JobDescriptor findBestNormalAssignableJob()
			throws TriggerCompilationException, StorageException {
		int count = 0;
		CounterSet<String> commitsPerBranch = new CounterSet<>();
		for (CommitDescriptor commit : jobsBySchedulingCommit.getKeys()) {
			// The null key is skipped here because it was already handled before this method; the
			// branch counter is incremented before the limit test, so the eleventh and later
			// commits of a branch are skipped.
			if ((commit == null) || (commitsPerBranch
					.inc(commit.getBranchName()) > PER_BRANCH_COMMIT_LIMIT)) {
				continue;
			}
			JobDescriptor bestJob = findBestAssignableJob(commit);

			if (bestJob != null) {
				return bestJob;
			}

			// Only commits that were actually examined count, so at most 101 commits are checked
			// before giving up and returning null.
			if (++count > OVERALL_COMMIT_LIMIT) {
				break;
			}
		}

		return null;
	}

	/** Returns true if any assigned job is fully isolated. */
	private boolean isFullyIsolatedJobRunning()
			throws TriggerCompilationException {
		for (JobDescriptor job : assignedJobs) {
			if (triggerResolver.apply(job)
					.getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				return true;
			}
		}

		return false;
	}

	/** Returns the best assignable job for the given scheduling commit. */
	private JobDescriptor findBestAssignableJob(CommitDescriptor commit)
			throws TriggerCompilationException, StorageException {
		List<JobDescriptor> assignableJobs = jobsBySchedulingCommit
				.getCollection(commit);

		// Stays at Integer.MAX_VALUE when no job runs for this commit; otherwise candidates must
		// not have a higher order index than the lowest one already running here.
		int maxExecutionOrder = Integer.MAX_VALUE;
		for (JobDescriptor job : assignedJobs) {
			if (Objects.equals(commit, job.getSchedulingCommit())) {
				maxExecutionOrder = Math.min(maxExecutionOrder,
						triggerResolver.apply(job).getExecutionOrderIndex());
			}
		}

		// Only the jobs sharing the lowest qualifying order index are tried; if none of them can
		// be scheduled, this commit yields nothing, even if jobs with a higher index could run.
		for (JobDescriptor job : getBestExecutionOrderJobs(assignableJobs,
				maxExecutionOrder)) {
			if (canBeScheduled(job)) {
				return job;
			}
		}

		return null;
	}

	/**
	 * Get all jobs with the best execution order index not greater than the
	 * given maximum.
	 */
	private List<JobDescriptor> getBestExecutionOrderJobs(
			List<JobDescriptor> jobs, int maxExecutionOrder)
			throws TriggerCompilationException {
		int bestExecutionOrderIndex = maxExecutionOrder;
		List<JobDescriptor> result = new ArrayList<>();

		for (JobDescriptor job : jobs) {
			int executionOrderIndex = triggerResolver.apply(job)
					.getExecutionOrderIndex();
			// A strictly smaller index discards the jobs collected so far. For indices 3, 1, 2, 1
			// with a maximum of 5, the result is the two jobs with index 1.
			if (executionOrderIndex < bestExecutionOrderIndex) {
				bestExecutionOrderIndex = executionOrderIndex;
				result.clear();
			}

			if (executionOrderIndex == bestExecutionOrderIndex) {
				result.add(job);
			}
		}

		return result;
	}

	/** Determines if the given job can be scheduled at the current moment. */
	private boolean canBeScheduled(JobDescriptor job)
			throws TriggerCompilationException, StorageException {
		ITrigger trigger = triggerResolver.apply(job);

		/*
		 * Rollback isolated jobs must not run concurrently with other assigned
		 * jobs (on the same branch for pre-commit commits).
		 */
		if (isInRollbackConflict(job, trigger)) {
			return false;
		}

		/*
		 * Triggers with isolated concurrency are not eligible for scheduling
		 * if there is another isolated trigger running across all branches
		 */
		if (isInIsolationConflict(job, trigger)) {
			return false;
		}

		/*
		 * Jobs writing to cross-commit blocking stores that are already used
		 * by an assigned job must wait.
		 */
		if (containsAny(usedCrossCommitWriteBlockingStores,
				trigger.getCrossCommitBlockingWriteStores())) {
			return false;
		}

		// Pre-commit change retrievers are only blocked by rollbacks on
		// pre-commit branches
		if (PreCommitUtils.isPrecommitChangeRetriever(job.getTriggerName())) {
			// Returns early, so change retrievers skip the merge-window, store-isolation and
			// pending-write checks below.
			return !isRollbackRunningForAnyPreCommitBranch();
		}

		if (isSchedulingCommitBlocked(job)) {
			return false;
		}

		/*
		 * Isolated jobs will block any other jobs writing the same stores for
		 * the same scheduling commit from being scheduled.
		 */
		if (containsAny(
				currentlyWrittenIsolatedStores
						.getCollectionOrEmpty(job.getSchedulingCommit()),
				trigger.getWriteStores())) {
			return false;
		}
		/*
		 * Output isolated jobs can only be run if no other assigned job for the
		 * same scheduling commit writes to the same stores.
		 */
		if (trigger.getConcurrency() == ETriggerConcurrency.OUTPUT_ISOLATED
				&& containsAny(
						currentlyWrittenStores
								.getCollectionOrEmpty(job.getSchedulingCommit()),
						trigger.getWriteStores())) {
			return false;
		}

		/*
		 * The job must not read stores (other than its own write stores) that
		 * are in the transitive write set of its scheduling commit.
		 */
		CommitDescriptor commit = job.getSchedulingCommit();
		// The job's own write stores are excluded so that a job reading and writing the same store
		// is not blocked by its own transitive writes.
		if (containsAnyBut(transitiveWriteSetByCommit.getCollection(commit),
				trigger.getReadStores(), trigger.getWriteStores())) {
			return false;
		}

		if (isBlockedByPendingWrites(trigger, commit)) {
			return false;
		}

		if (isBlockedByPendingTransitiveReads(trigger, commit)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns if the job's scheduling commit should not be run due to
	 * merge windows / pre-announcement.
	 */
	private boolean isSchedulingCommitBlocked(JobDescriptor job) {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		// Cached per finder instance; the assigned jobs and pre-announcements do not change during
		// its lifetime, so each commit is evaluated once.
		Boolean result = blockedSchedulingCommits.get(schedulingCommit);

		if (result != null) {
			return result;
		}

		result = isBlockedByAssignedParentCandidates(schedulingCommit)
				|| isBlockedByPreAnnouncement(schedulingCommit);
		blockedSchedulingCommits.put(schedulingCommit, result);

		return result;
	}

	/**
	 * Returns whether this scheduling commit is blocked by an assigned job on
	 * the branch of a parent on another branch, whose commit lies between the
	 * parent and this commit within the merge window.
	 */
	private boolean isBlockedByAssignedParentCandidates(CommitDescriptor commit) {
		if (!(commit instanceof ParentedCommitDescriptor)) {
			return false;
		}

		for (CommitDescriptor parentCommit : getParentsOnOtherBranches(
				(ParentedCommitDescriptor) commit)) {
			for (JobDescriptor assignedJob : assignedJobs) {
				CommitDescriptor assignedCommit = assignedJob
						.getSchedulingCommit();
				if (assignedCommit == null
						|| !parentCommit.getBranchName()
								.equals(assignedCommit.getBranchName())) {
					continue;
				}

				// The assigned commit must lie in the half-open range from the parent's timestamp
				// up to, but not including, this commit's timestamp. For a parent at 100, this
				// commit at 200 and an assigned commit at 150, the offset 50 is checked against
				// the merge window.
				if (assignedCommit.getTimestamp() >= parentCommit
						.getTimestamp()
						&& assignedCommit.getTimestamp() < commit.getTimestamp()) {
					long offset = assignedCommit.getTimestamp()
							- parentCommit.getTimestamp();
					if (ProjectSchedulerState.isInMergeWindow(offset)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the parent commits that are not on the same branch as the
	 * commit itself.
	 */
	private static List<CommitDescriptor> getParentsOnOtherBranches(
			ParentedCommitDescriptor commit) {
		return CollectionUtils.filter(commit.getParentCommits(),
				parent -> !parent.getBranchName()
						.equals(commit.getBranchName()));
	}

	/**
	 * Returns whether this scheduling commit is blocked by an earlier
	 * pre-announcement on its own branch, or by a pre-announcement on the
	 * branch of a parent on another branch within the merge window.
	 */
	private boolean isBlockedByPreAnnouncement(CommitDescriptor commit) {
		if (commit == null) {
			return false;
		}
		SortedSet<Long> timestamps = schedulingPreAnnouncements
				.get(commit.getBranchName());
		// Any pre-announcement on the same branch that is earlier than this commit blocks it,
		// whatever the distance; an announcement at exactly the commit's timestamp does not.
		if (!CollectionUtils.isNullOrEmpty(timestamps)
				&& timestamps.first() < commit.getTimestamp()) {
			return true;
		}

		if (!(commit instanceof ParentedCommitDescriptor)) {
			return false;
		}

		for (CommitDescriptor parentCommit : getParentsOnOtherBranches(
				(ParentedCommitDescriptor) commit)) {
			timestamps = schedulingPreAnnouncements
					.get(parentCommit.getBranchName());
			if (CollectionUtils.isNullOrEmpty(timestamps)) {
				continue;
			}
			// Adding one makes the tail strictly after the parent's timestamp, so an announcement
			// at the parent commit itself is ignored.
			timestamps = timestamps.tailSet(parentCommit.getTimestamp() + 1);
			if (timestamps.isEmpty()) {
				continue;
			}

			long preannouncedTimestamp = timestamps.first();

			long timestampOffset = preannouncedTimestamp
					- parentCommit.getTimestamp();

			// Only the earliest announcement after the parent is tested; a later one is never
			// examined, even if it lies within the window.
			if (preannouncedTimestamp < commit.getTimestamp()
					&& ProjectSchedulerState.isInMergeWindow(timestampOffset)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns if a job runs in conflict with any currently assigned job due
	 * to rollback trigger restrictions.
	 */
	private boolean isInRollbackConflict(JobDescriptor job, ITrigger trigger) {
		if (trigger
				.getConcurrency() != ETriggerConcurrency.ROLLBACK_ISOLATED) {
			return false;
		}

		/*
		 * For pre-commit commits, only assigned jobs on the same branch
		 * conflict. Otherwise any assigned job conflicts.
		 */
		if (PreCommitUtils.isPrecommitCommit(job.getSchedulingCommit())) {
			return CollectionUtils.anyMatch(assignedJobs,
					assigned -> assigned.getSchedulingCommit() != null
							&& assigned.getSchedulingCommit().getBranchName()
									.equals(job.getSchedulingCommit()
											.getBranchName()));
		}

		// Outside pre-commit branches a rollback isolated job requires that no job at all is
		// assigned.
		return !assignedJobs.isEmpty();
	}

	/**
	 * Returns if any of the assigned or candidate jobs at potential
	 * predecessor commits transitively write to stores that the trigger
	 * writes or reads from previous commits.
	 */
	private boolean isBlockedByPendingWrites(ITrigger trigger,
			CommitDescriptor commit) throws StorageException {
		for (CommitDescriptor previousCommit : transitiveWriteSetByCommit
				.getKeys()) {
			if (!this.isPotentialPredecessor(previousCommit, commit)) {
				continue;
			}

			Set<String> previousWrittenStores = transitiveWriteSetByCommit
					.getCollection(previousCommit);
			if (containsAny(previousWrittenStores, trigger.getWriteStores())
					|| containsAny(previousWrittenStores,
							trigger.getReadOnlyPreviousStores())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns if any of the assigned or candidate jobs at potential
	 * predecessor commits have write-blocking reads on stores that the
	 * trigger writes.
	 */
	private boolean isBlockedByPendingTransitiveReads(ITrigger trigger,
			CommitDescriptor commit) throws StorageException {
		for (CommitDescriptor previousCommit : transitiveWriteBlockingReadSetByCommit
				.getKeys()) {
			if (!this.isPotentialPredecessor(previousCommit, commit)) {
				continue;
			}

			Set<String> previousWriteBlockingReadStores = transitiveWriteBlockingReadSetByCommit
					.getCollection(previousCommit);
			if (containsAny(previousWriteBlockingReadStores,
					trigger.getWriteStores())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns if an isolated job conflicts with any currently assigned job.
	 */
	private boolean isInIsolationConflict(JobDescriptor isolatedJob,
			ITrigger trigger) throws TriggerCompilationException {
		if (trigger
				.getConcurrency() != ETriggerConcurrency.ISOLATED) {
			return false;
		}

		// A privileged isolated job without a scheduling commit needs the whole scheduler idle,
		// not just the absence of other isolated jobs.
		if (isolatedJob.getSchedulingCommit() == null
				&& isolatedJob
						.getTriggerType() == ETriggerType.PRIVILEGED) {
			return !assignedJobs.isEmpty();
		}

		for (JobDescriptor assignedJob : assignedJobs) {
			if (triggerResolver.apply(assignedJob)
					.getConcurrency() == ETriggerConcurrency.ISOLATED) {
				return true;
			}
		}

		return false;
	}

	/** Returns if one of the candidates is in the container set. */
	private static <T> boolean containsAny(Set<T> container,
			Collection<T> candidates) {
		if (candidates != null) {
			for (T t : candidates) {
				if (container.contains(t)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns if one of the candidates that is not in the exclusion set is in
	 * the container set.
	 */
	private static <T> boolean containsAnyBut(Set<T> container,
			Collection<T> candidates, Set<T> exclusionSet) {
		if (candidates != null) {
			for (T t : candidates) {
				if (!exclusionSet.contains(t) && container.contains(t)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns whether the given successor candidate of a job scheduling
	 * commit is potentially a successor of the given predecessor candidate
	 * scheduling commit.
	 * 
	 * @return Whether these commits might be successors.
	 */
	private boolean isPotentialPredecessor(
			CommitDescriptor predecessorCandidate,
			CommitDescriptor successorCandidate) throws StorageException {
		if (predecessorCandidate == null) {
			// Jobs without a scheduling commit count as predecessors of every commit-bound job
			// except pre-commit ones; nothing precedes a null commit.
			return successorCandidate != null
					&& !PreCommitUtils.isPrecommitCommit(successorCandidate);
		}

		if (successorCandidate == null) {
			return false;
		}

		// Breadth-first walk over the ancestors of the successor. The seen set keeps merge
		// diamonds from being expanded twice.
		Deque<CommitDescriptor> successorCandidates = new LinkedList<>();
		Set<CommitDescriptor> seenSuccessorCommits = new HashSet<>();
		successorCandidates.add(successorCandidate);
		seenSuccessorCommits.add(successorCandidate);
		while (!successorCandidates.isEmpty()) {
			successorCandidate = successorCandidates.poll();
			// Ancestors that are not newer than the predecessor are pruned, and their parents are
			// not expanded.
			if (successorCandidate
					.getTimestamp() <= predecessorCandidate.getTimestamp()) {
				continue;
			}

			// A newer ancestor on the predecessor's branch is assumed to follow it, so ordering on
			// one branch is decided by timestamp alone.
			if (predecessorCandidate.getBranchName()
					.equals(successorCandidate.getBranchName())) {
				return true;
			}

			for (CommitDescriptor successorParent : determineParents(
					successorCandidate)) {

				// This check runs even for parents older than the predecessor, so an exact parent
				// match is found before the timestamp pruning applies.
				if (successorParent.equals(predecessorCandidate)) {
					return true;
				}

				if (seenSuccessorCommits.add(successorParent)) {
					successorCandidates.add(successorParent);
				}
			}
		}

		return false;
	}

	/** Returns the parent commits for the given commit. */
	private List<CommitDescriptor> determineParents(CommitDescriptor commit)
			throws StorageException {
		ParentedCommitDescriptor parentedCommit = null;
		// containsKey is used because a null lookup result is cached too, so missing commits are
		// not queried from the index again.
		if (parentedCommitCache.containsKey(commit)) {
			parentedCommit = parentedCommitCache.get(commit);
		} else if (commitDescriptorIndex != null) {
			parentedCommit = commitDescriptorIndex.getCommit(commit);
			parentedCommitCache.put(commit, parentedCommit);
		}
		// When the index is absent or has no entry, the commit's own parent list is used if it has
		// one; otherwise the walk ends here.
		if (parentedCommit == null) {
			if (!(commit instanceof ParentedCommitDescriptor)) {
				return Collections.emptyList();
			}
			parentedCommit = (ParentedCommitDescriptor) commit;
		}

		return parentedCommit.getParentCommits();
	}
}
