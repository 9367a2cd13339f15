package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Helper class to find best assignable job.
 */
class BestAssignableJobFinder {
	/**
	 * To ensure that the scheduler terminates, we do only support a limited
	 * number of concurrently unscheduable jobs. We make no assumption on the
	 * order in which jobs stream into the state, but we implicitly assume that
	 * most of the time jobs indeed arrive at a "roughly" corresponding order.
	 */
	private static final int CONCURRENT_COMMIT_LIMIT = 10;

	private final List<JobDescriptor> assignedJobs;

	private final List<JobDescriptor> jobsToSchedule;

	private final ProjectSchedulerState projectSchedulerState;

	/** Stores which stores are currently written by allocated jobs. */
	private final Set<String> currentlyWrittenStores = new HashSet<>();

	/**
	 * Stores which stores are currently written by allocated (potentially)
	 * isolated jobs.
	 */
	private final Set<String> currentlyWrittenIsolatedStores = new HashSet<>();

	/**
	 * Stores which stores are transitively written by a given commit but not
	 * yet committed.
	 */
	private final SetMap<CommitDescriptor, String> transitiveWriteSetByCommit = new SetMap<>();

	/**
	 * Stores which stores are in a transitive write-blocking read dependency by
	 * a given commit but not yet committed.
	 */
	private final SetMap<CommitDescriptor, String> transitiveWriteBlockingReadSetByCommit = new SetMap<>();

	/**
	 * Creates new instance. Details of arguments: see
	 * {@link #findBestAssignableJob()}.
	 */
	public BestAssignableJobFinder(List<JobDescriptor> assignedJobs,
			List<JobDescriptor> jobsToSchedule, ProjectSchedulerState projectSchedulerState,
			boolean onlyPriviledged) throws TriggerCompilationException {
		this.assignedJobs = assignedJobs;
		// With onlyPriviledged set, only PRIVILEGED jobs are kept; otherwise all jobs are kept.
		this.jobsToSchedule = CollectionUtils.filter(jobsToSchedule, job -> job
				.getTriggerType() == ETriggerType.PRIVILEGED || !onlyPriviledged);
		this.projectSchedulerState = projectSchedulerState;

		fillCurrentlyWrittenStores();
		// Transitive sets cover assigned jobs and pending jobs alike. A job's own commit entry
		// therefore also holds its own transitive writes.
		fillTransitiveReadWriteSets(this.assignedJobs);
		fillTransitiveReadWriteSets(this.jobsToSchedule);
	}

	/** Collects write sets of all currently assigned jobs. */
	private void fillCurrentlyWrittenStores() throws TriggerCompilationException {
		for (JobDescriptor job : assignedJobs) {
			ITrigger trigger = projectSchedulerState.getTrigger(job);
			currentlyWrittenStores.addAll(trigger.getWriteStores());

			// Stores written by any non-PARALLEL job are exclusive; no other job may write them.
			if (trigger.getConcurrency() != ETriggerConcurrency.PARALLEL) {
				currentlyWrittenIsolatedStores.addAll(trigger.getWriteStores());
			}
		}
	}

	/** Collects transitive write and write-blocking read sets of the given jobs. */
	private void fillTransitiveReadWriteSets(List<JobDescriptor> jobs) throws TriggerCompilationException {
		for (JobDescriptor job : jobs) {
			ITrigger trigger = projectSchedulerState.getTrigger(job);
			transitiveWriteSetByCommit.addAll(job.getSchedulingCommit(),
					trigger.getTransitiveWriteStores());
			transitiveWriteBlockingReadSetByCommit.addAll(job.getSchedulingCommit(),
					trigger.getTransitiveWriteBlockingReadStores());
		}
	}

	/**
	 * Tries to find the best assignable job to execute. Tries all jobs with
	 * unspecified scheduling commit as well as up to
	 * {@value #CONCURRENT_COMMIT_LIMIT} commits (in the order of increasing age
	 * of the commit).
	 * 
	 * @return null if no job could be found and the best matching assignable
	 *         job instance otherwise.
	 */
	public JobDescriptor findBestAssignableJob() throws TriggerCompilationException {
		// A running privileged ISOLATED job blocks every other job.
		if (isGloballyIsolatedJobRunning()) {
			return null;
		}

		// build map L: Commit -> [Job]
		ListMap<CommitDescriptor, JobDescriptor> schedulableJobsByCommit = new ListMap<>();
		for (JobDescriptor job : jobsToSchedule) {
			schedulableJobsByCommit.add(job.getSchedulingCommit(), job);
		}

		// Try the jobs that don't have an associated commit first
		if (schedulableJobsByCommit.containsCollection(null)) {
			JobDescriptor bestJob = findBestAssignableJob(schedulableJobsByCommit.getCollection(null));
			if (bestJob != null) {
				return bestJob;
			}
		}

		// Otherwise filter
		schedulableJobsByCommit.removeCollection(null);

		int count = 0;
		// Commits are tried oldest first. The break comes after count exceeds the limit, so at
		// most CONCURRENT_COMMIT_LIMIT + 1 commits are tried.
		for (CommitDescriptor commit : CollectionUtils.sort(schedulableJobsByCommit.getKeys(),
				CommitDescriptor.BY_TIMESTAMP_COMPARATOR)) {
			JobDescriptor bestJob = findBestAssignableJob(
					schedulableJobsByCommit.getCollection(commit));
			if (bestJob != null)
				return bestJob;

			count++;
			if (count > CONCURRENT_COMMIT_LIMIT) {
				break;
			}
		}

		return null;
	}

	/**
	 * Returns whether a globally isolated lock job is currently congested the
	 * resources leading it to block all other jobs.
	 */
	private boolean isGloballyIsolatedJobRunning() throws TriggerCompilationException {
		for (JobDescriptor job : assignedJobs) {
			ITrigger trigger = projectSchedulerState.getTrigger(job);
			if (trigger.getConcurrency() == ETriggerConcurrency.ISOLATED
					&& trigger instanceof PrivilegedTriggerBase) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tries to find the best assignable job to execute. Uses the first
	 * scheduable job among the given jobs with the best execution order index.
	 * 
	 * @return null if none of the given jobs can be scheduled.
	 */
	private JobDescriptor findBestAssignableJob(List<JobDescriptor> assignableJobs)
			throws TriggerCompilationException {
		// Only jobs with the smallest order index are tried. If none of them fits, the result is
		// null even if a job with a higher index could run.
		for (JobDescriptor job : getBestExecutionOrderJobs(assignableJobs)) {
			if (canBeScheduled(job)) {
				return job;
			}
		}

		return null;
	}

	/**
	 * Returns the list of the jobs to be scheduled, which have the smallest
	 * (best) execution order index.
	 */
	private List<JobDescriptor> getBestExecutionOrderJobs(List<JobDescriptor> jobs)
			throws TriggerCompilationException {
		// Ties keep their input order, so the first schedulable job in the list wins.
		int bestExecutionOrderIndex = Integer.MAX_VALUE;
		List<JobDescriptor> result = new ArrayList<>();
		for (JobDescriptor job : jobs) {
			int executionOrderIndex = projectSchedulerState.getTrigger(job).getExecutionOrderIndex();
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

	/**
	 * Tests if the given job can be scheduled without violating the assumptions
	 * of the different availability semantics into account.
	 * 
	 * Note: this method does not take dependencies to unassigned jobs into
	 * account.
	 */
	private boolean canBeScheduled(JobDescriptor job) throws TriggerCompilationException {
		ITrigger trigger = projectSchedulerState.getTrigger(job);

		// compute all needed resources
		if (isInIsolationConflict(job, trigger)) {
			return false;
		}

		if (containsAny(currentlyWrittenIsolatedStores, trigger.getWriteStores())) {
			return false;
		}

		// OUTPUT_ISOLATED jobs may not share a write store with any running job, including
		// PARALLEL ones.
		if (trigger.getConcurrency() == ETriggerConcurrency.OUTPUT_ISOLATED
				&& containsAny(currentlyWrittenStores, trigger.getWriteStores())) {
			return false;
		}

		CommitDescriptor commit = job.getSchedulingCommit();
		// Reading or writing a store that the same commit still writes transitively blocks the
		// job. Stores the job writes itself are exempt.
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
	 * Determines whether the given job (associated with the given trigger) is
	 * blocked by a pending transitive write dependency.
	 */
	private boolean isBlockedByPendingWrites(ITrigger trigger, CommitDescriptor commit) {
		// Equal timestamps are not predecessors, so jobs of the same commit never block each other
		// here.
		for (CommitDescriptor previousCommit : transitiveWriteSetByCommit.getKeys()) {
			if (isPotentialPredecessor(previousCommit, commit)) {
				Set<String> previousWrittenStores = transitiveWriteSetByCommit
						.getCollection(previousCommit);
				// The job waits if an earlier commit may still write a store this job writes or
				// reads in its previous state.
				if (containsAny(previousWrittenStores, trigger.getWriteStores())
						|| containsAny(previousWrittenStores, trigger.getReadOnlyPreviousStores())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determines whether the given job (associated with the given trigger) is
	 * blocked by a pending transitive write-blocking read dependency.
	 */
	private boolean isBlockedByPendingTransitiveReads(ITrigger trigger, CommitDescriptor commit) {
		for (CommitDescriptor previousCommit : transitiveWriteBlockingReadSetByCommit.getKeys()) {
			if (isPotentialPredecessor(previousCommit, commit)) {
				Set<String> previousWriteBlockingReadStores = transitiveWriteBlockingReadSetByCommit
						.getCollection(previousCommit);
				// Writes must wait until earlier commits have read the store in a write-blocking
				// way.
				if (containsAny(previousWriteBlockingReadStores, trigger.getWriteStores())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determines whether the given job (associated with the given trigger) is
	 * involved in a conflict regarding "isolation" jobs, i.e. jobs that need
	 * the repository working for themselves.
	 */
	private boolean isInIsolationConflict(JobDescriptor isolatedJob, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.ISOLATED) {
			return false;
		}

		// We handle repository locking jobs globally, but for other isolation
		// jobs we only need to prevent simultaneous execution with other
		// isolation jobs on the same commit.
		if (trigger instanceof PrivilegedTriggerBase) {
			// A privileged ISOLATED job needs an empty assignment list.
			return !assignedJobs.isEmpty();
		}

		for (JobDescriptor assignedJob : assignedJobs) {
			// Objects.equals makes two null commits equal, so isolated jobs without a commit
			// conflict with each other.
			if (Objects.equals(isolatedJob.getSchedulingCommit(), assignedJob.getSchedulingCommit())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tests whether any element of {@code candidates} is present in
	 * {@code container}.
	 */
	private static <T> boolean containsAny(Set<T> container, Collection<T> candidates) {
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
	 * Tests whether any element of {@code container} that is not inside
	 * {@code exculsionSet} is present in {@code candidates}.
	 */
	private static <T> boolean containsAnyBut(Set<T> container, Collection<T> candidates,
			Set<T> exculsionSet) {
		// exculsionSet must not be null whenever candidates is non-null.
		if (candidates != null) {
			for (T t : candidates) {
				if (!exculsionSet.contains(t) && container.contains(t)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns whether the given <code>predecessorCandidate</code> could be a
	 * predecessor of <code>successorCandidate</code>.
	 */
	private static boolean isPotentialPredecessor(CommitDescriptor predecessorCandidate,
			CommitDescriptor successorCandidate) {
		// For example, null before commit t returns true, commit t before null returns false, and
		// t=5 before t=7 returns true.
		if (predecessorCandidate == null) {
			// if the predecessor has no commit descriptor we don't know whether
			// it runs before or after the successor
			return successorCandidate != null;
		}

		if (successorCandidate == null) {
			// if successor has unspecified commit it always runs after a
			// predecessor that has a specified version
			return false;
		}

		return predecessorCandidate.getTimestamp() < successorCandidate.getTimestamp();
	}

}
