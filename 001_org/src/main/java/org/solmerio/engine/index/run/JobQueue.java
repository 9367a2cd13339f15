package org.solmerio.engine.index.run;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The data structure handling the jobs. It allows for efficiently storing and
 * extracting jobs in the order of their scheduling commits.
 */
public class JobQueue implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * All jobs in the queue, grouped by their scheduling commit.
	 */
	private SortedCommitToJobListMap jobsBySchedulingCommit = createJobsBySchedulingCommitMap();

	/**
	 * Pre-announced commit timestamps for scheduling. Maps branch names to the
	 * pre-announced timestamps for that branch.
	 */
	private Map<String, SortedSet<Long>> schedulingPreAnnouncements = new HashMap<>();

	/** Adds a job to the queue. */
	public void insertJob(JobDescriptor job) {
		// Jobs sharing a scheduling commit go into one list under that key; a null scheduling
		// commit is a valid key and sorts first.
		jobsBySchedulingCommit.add(job.getSchedulingCommit(), job);
	}

	/**
	 * Adds pre-announced commits.
	 */
	public void insertPreAnnouncements(List<CommitDescriptor> preAnnouncements) {
		for (CommitDescriptor commit : preAnnouncements) {
			// Timestamps per branch are kept in a TreeSet, so duplicates collapse and first()
			// always yields the earliest pre-announcement.
			schedulingPreAnnouncements
					.computeIfAbsent(commit.getBranchName(),
							x -> new TreeSet<>())
					.add(commit.getTimestamp());
		}
	}

	/** Gets the first pre-announced commits of all branches with pre-announcements. */
	public List<CommitDescriptor> getFirstPreAnnouncedCommits() {
		// Empty timestamp sets are filtered out so first() cannot throw NoSuchElementException.
		return schedulingPreAnnouncements.entrySet().stream()
				.filter(entry -> !entry.getValue().isEmpty()).map(
						entry -> new CommitDescriptor(entry.getKey(),
								entry.getValue().first()))
				.collect(Collectors.toList());
	}

	/** Returns whether the job queue is empty. */
	public boolean isEmpty() {
		return size() == 0;
	}

	/** Checks whether a delta is still required for a job in this queue. */
	public boolean isUnusedDelta(String deltaName) {
		// Linear scan over every queued job; returns true for an empty queue.
		for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
			if (job.hasInputDeltaName(deltaName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Extracts the next job which can be assigned to a worker with the given
	 * list of assigned jobs and removes it from the job queue.
	 * 
	 * @param assignedJobs
	 *            the jobs already assigned to the worker running the program.
	 * @param commitDescriptorIndex
	 *            index from which to query commit information.
	 * @param isDeleting
	 *            whether the worker is in deleting mode.
	 * @param triggerResolver
	 *            resolves job for the trigger information not available in the
	 *            descriptor itself.
	 * @return the next job which can be assigned or <code>null</code> if no job
	 *         can be assigned.
	 */
	public JobDescriptor extractNextAssignableJob(List<JobDescriptor> assignedJobs,
			CommitDescriptorIndex commitDescriptorIndex,
			boolean isDeleting, CollectionUtils.FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerResolver)
			throws StorageException, TriggerCompilationException {
		BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs, jobsBySchedulingCommit,
				schedulingPreAnnouncements, triggerResolver, commitDescriptorIndex, isDeleting);
		JobDescriptor bestJob = jobFinder.findBestAssignableJob();

		if (bestJob != null) {
			CommitDescriptor schedulingCommit = bestJob.getSchedulingCommit();
			// The finder must return a job that is really in the queue; removal failing means its
			// key or identity no longer matches.
			CCSMAssert.isTrue(jobsBySchedulingCommit.remove(schedulingCommit, bestJob),
					"Did not find job in job queue!");

			// Empty job lists are removed so the map never keeps keys without jobs, which
			// getAllNonNullSchedulingCommits and the ordering rely on.
			if (jobsBySchedulingCommit.getCollection(
					schedulingCommit).isEmpty()) {
				jobsBySchedulingCommit
						.removeCollection(schedulingCommit);
			}
			// Taking a job implies all pre-announcements of its branch up to its commit are
			// consumed.
			discardPreAnnouncements(schedulingCommit);
		}
		return bestJob;
	}

	/**
	 * Removes all pre-announced commits of the commit's branch up to and
	 * including the given commit descriptor.
	 */
	private void discardPreAnnouncements(CommitDescriptor commit) {
		// Jobs without a scheduling commit have no branch, so there is nothing to discard.
		if (commit == null) {
			return;
		}

		String branchName = commit.getBranchName();
		SortedSet<Long> timestamps = schedulingPreAnnouncements.get(branchName);
		if (timestamps == null) {
			return;
		}

		// headSet is exclusive, so adding 1 also clears the commit's own timestamp; for commit
		// time 100, entries up to and including 100 are removed.
		timestamps.headSet(commit.getTimestamp() + 1).clear();
		if (timestamps.isEmpty()) {
			// Empty branch entries are dropped so the map only holds branches with pending
			// pre-announcements.
			schedulingPreAnnouncements.remove(branchName);
		}
	}

	/**
	 * Removes all jobs which are based on the given trigger.
	 */
	public void removeJobsForTrigger(String triggerName) {
		Iterator<CommitDescriptor> iterator = jobsBySchedulingCommit.getKeys().iterator();
		while (iterator.hasNext()) {
			CommitDescriptor commit = iterator.next();
			// Filters the job list under this commit in place, through the collection returned by
			// the map.
			jobsBySchedulingCommit.getCollection(commit).removeIf(
					job -> triggerName.equals(job.getTriggerName()));
			if (jobsBySchedulingCommit.getCollection(commit).isEmpty()) {
				jobsBySchedulingCommit.removeCollection(commit);
				// Pre-announcements are only discarded when no job remains for that commit,
				// keeping them for the remaining jobs otherwise.
				discardPreAnnouncements(commit);
			}
		}
	}

	/**
	 * Enqueue job for transition to the state described by <code>trigger</code>
	 * to (indirectly) reprocess the changes in <code>deltaId</code>. In this
	 * case, <code>deltaId</code> is merged with the deltas already associated
	 * with queued job for <code>trigger</code>. If no such job exists, <code>
	 * false</code> is returned. If no deltas are available yet for <code>store
	 * </code>, <code>deltaId</code> is added as single delta.
	 *
	 * @param job
	 *            currently processed job
	 * @param trigger
	 *            item to be (re-)processed
	 * @param store
	 *            store whose deltas are going to be updated with
	 *            <code>deltaId</code>
	 * @param deltaId
	 *            delta to be enqueued for (re-)processing
	 * @return true iff another job is queued for the same trigger and same
	 *         commit.
	 */
	public boolean assignDeltaToExistingJob(JobDescriptor job,
			BlockTrigger trigger, String store, String deltaId) {
		CommitDescriptor outputCommit = job.getOutputCommit();
		// Jobs are looked up by the executed job's output commit used as a scheduling commit, so a
		// null would match the jobs without scheduling commit instead.
		CCSMAssert.isNotNull(outputCommit,
				"Executed job should always have valid commit!");

		List<JobDescriptor> jobs = jobsBySchedulingCommit
				.getCollectionOrEmpty(outputCommit);
		for (JobDescriptor existingJob : jobs) {
			boolean triggerMatches = existingJob.getTriggerName().equals(
					trigger.getName());
			// Without delta merging, a delta is attached only if the existing job has no delta yet
			// for this store, so such jobs hold at most one delta per store.
			if (triggerMatches
					&& (trigger.isMergeInputDeltas() || existingJob
							.getInputDeltaNamesForStore(store).isEmpty())) {
				existingJob.addInputDeltaName(store, deltaId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Discards all jobs that do or might not remain in the repository after a
	 * rollback to the state described by <code>preserveCommit</code>. Preserved
	 * jobs are those that explicitly remain valid (as indicated by the
	 * triggers' {@link ITrigger#preserveInCaseOfRollback()} method), have no
	 * scheduling commit, or are scheduled on a commit not affected by the
	 * rollback.
	 * <p>
	 * All names of deltas referenced by discarded jobs and not by preserved
	 * jobs are returned.
	 * 
	 * @param preserveCommit
	 *            latest commit guaranteed to remain in the repository. If
	 *            <code>null</code>, all jobs will be discarded.
	 * @param timestampForBranch
	 *            mapping of names of branches to latest commit, as given by its
	 *            timestamp, that is not affected by rollback. Used validating
	 *            scheduling commits of scheduled jobs.
	 * @param triggerLookup
	 *            resolves the trigger for a job
	 * 
	 * @return set of delta names referenced by discarded jobs
	 */
	public Set<String> discardScheduledJobs(CommitDescriptor preserveCommit,
			Map<String, Long> timestampForBranch,
			CollectionUtils.FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerLookup) {

		List<JobDescriptor> jobsToPreserve = new ArrayList<>();
		Set<String> discardDeltaNames = new HashSet<>();
		Set<String> preserveDeltaNames = new HashSet<>();

		for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
			boolean preserveJob = false;
			/*
			 * skip trigger lookup if there is nothing to preserve anyhow
			 */
			if (preserveCommit != null) {
				try {
					ITrigger trigger = triggerLookup.apply(job);
					// A branch missing from timestampForBranch maps to Long.MAX_VALUE, so jobs on
					// unaffected branches are always preserved.
					preserveJob = trigger.preserveInCaseOfRollback()
							|| job.getSchedulingCommit() == null
							|| job.getSchedulingCommit()
									.getTimestamp() <= timestampForBranch
											.getOrDefault(
													job.getSchedulingCommit()
															.getBranchName(),
													Long.MAX_VALUE);
				} catch (TriggerCompilationException e) {
					// A trigger that cannot be resolved leaves preserveJob false, so its job is
					// discarded rather than aborting the whole rollback.
					LOGGER.error("Failed to obtain trigger "
							+ job.getTriggerName() + " for job " + job
							+ " during discarding of jobs. Discarding corresponding job.",
							e);
				}
			}

			if (preserveJob) {
				jobsToPreserve.add(job);
				preserveDeltaNames.addAll(job.getInputDeltaNames());
			} else {
				discardDeltaNames.addAll(job.getInputDeltaNames());
			}
		}

		// Pre-announcements are rolled back with the same cut-offs used for the jobs.
		rollbackPreAnnouncements(preserveCommit, timestampForBranch);

		// The queue is rebuilt from the preserved jobs instead of removing discarded ones in
		// place.
		jobsBySchedulingCommit.clear();
		jobsToPreserve.forEach(this::insertJob);
		// A delta still used by a preserved job must not be reported, even if a discarded job also
		// used it.
		discardDeltaNames.removeAll(preserveDeltaNames);

		return discardDeltaNames;
	}

	/**
	 * Cancels pre-announcements of commits for the jobs in the queue. This
	 * deletes all pre-announcements after the cut-off timestamp of their branch
	 * in {@code timestampForBranch}. If {@code preserveCommit} is {@code null},
	 * all pre-announcements are deleted.
	 */
	private void rollbackPreAnnouncements(CommitDescriptor preserveCommit,
			Map<String, Long> timestampForBranch) {
		if (preserveCommit == null) {
			schedulingPreAnnouncements.clear();
			return;
		}

		for (Map.Entry<String, SortedSet<Long>> entry : schedulingPreAnnouncements.entrySet()) {
			Long cutOffTimestamp = timestampForBranch.get(entry.getKey());
			if (cutOffTimestamp != null) {
				// tailSet is inclusive, so adding 1 keeps the cut-off itself; for cut-off 100,
				// timestamps 101 and later are removed. Branches missing from the map keep all
				// entries.
				entry.getValue().tailSet(cutOffTimestamp + 1).clear();
			}
		}
	}

	/**
	 * Returns whether a job for the given trigger exists for the given
	 * scheduling commit in this queue.
	 */
	public boolean existsJobForCommit(String triggerName,
			CommitDescriptor commitDescriptor) {
		List<JobDescriptor> jobs = jobsBySchedulingCommit
				.getCollectionOrEmpty(commitDescriptor);
		return jobs.stream()
				.filter(job -> job.getTriggerName().equals(triggerName))
				.findAny().isPresent();
	}

	/** Returns whether a job with the given trigger exists in this queue. */
	public boolean existsJob(String triggerName) {
		return jobsBySchedulingCommit.getValues().stream()
				.filter(job -> job.getTriggerName().equals(triggerName))
				.findAny().isPresent();
	}

	/** Gets all jobs in the queue. */
	public UnmodifiableList<JobDescriptor> getAllJobs() {
		return CollectionUtils.asUnmodifiable(jobsBySchedulingCommit.getValues());
	}

	/**
	 * Returns a set of all non-null scheduling commits for which jobs do exist
	 * in the queue.
	 */
	public Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
		Set<CommitDescriptor> result = new HashSet<>(jobsBySchedulingCommit.getKeys());
		result.remove(null);
		return result;
	}

	/** Returns the size of the queue. */
	public int size() {
		return jobsBySchedulingCommit.getValueCount();
	}

	/** Write job queue to stream. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The job count is written first; readObject relies on this exact order of count, jobs,
		// branch count, then per branch name, size and timestamps.
		out.writeInt(size());

		for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
			out.writeObject(job);
		}

		out.writeInt(schedulingPreAnnouncements.size());
		for (Map.Entry<String, SortedSet<Long>> entry : schedulingPreAnnouncements
				.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeInt(entry.getValue().size());
			for (long timestamp : entry.getValue()) {
				out.writeLong(timestamp);
			}
		}
	}

	/** Read job queue from stream. */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// The map is rebuilt and jobs reinserted through insertJob, so keys are re-sorted with the
		// comparator instead of relying on serialized map order.
		jobsBySchedulingCommit = createJobsBySchedulingCommitMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			insertJob((JobDescriptor) in.readObject());
		}

		count = in.readInt();
		schedulingPreAnnouncements = new HashMap<>();
		for (int i = 0; i < count; ++i) {
			String branchName = in.readUTF();
			SortedSet<Long> timestamps = new TreeSet<>();
			int timestampCount = in.readInt();
			for (int j = 0; j < timestampCount; ++j) {
				timestamps.add(in.readLong());
			}
			schedulingPreAnnouncements.put(branchName, timestamps);
		}
	}

	/** Generates the internal mapping data structure. */
	private static SortedCommitToJobListMap createJobsBySchedulingCommitMap() {
		return new SortedCommitToJobListMap();
	}

	/**
	 * A map from commits used for scheduling jobs to lists of jobs. The keys in
	 * the map are sorted by time stamp. However, jobs scheduled on precommits
	 * are always sorted before those on real branches.
	 */
	static class SortedCommitToJobListMap
			extends ListMap<CommitDescriptor, JobDescriptor> {

		/** Serialization ID. */
		private static final long serialVersionUID = 1L;

		/**
		 * An order comparing commits first by ID of the branch they were
		 * scheduled on (precommit before real branch), then on timestamp and
		 * then on branch name. A null commit comes first.
		 */
		private static final Comparator<CommitDescriptor> PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR = Comparator
				.nullsFirst(
						Comparator
								.comparingInt(
										SortedCommitToJobListMap::getPrecommitOrderingId)
								.thenComparingLong(
										CommitDescriptor::getTimestamp)
								.thenComparing(CommitDescriptor::getBranchName));

		/** Creates a map using a sorted {@link TreeMap} as underlying map. */
		protected Map<CommitDescriptor, List<JobDescriptor>> createUnderlyingMap() {
			// Commit keys live in a TreeMap, so key equality comes from the comparator: two
			// commits with equal precommit kind, timestamp and branch name share one job list.
			return new TreeMap<>(PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR);
		}

		/**
		 * Returns an ID of the type of branch used for scheduling for ordering
		 * semantics.
		 */
		private static int getPrecommitOrderingId(
				CommitDescriptor commitDescriptor) {
			// Precommit branches get the lower ID, so all precommit jobs sort before any
			// real-branch job regardless of timestamp.
			if (PreCommitUtils.isPrecommitBranch(commitDescriptor
					.getBranchName())) {
				return 1;
			}
			return 2;
		}
	}

}
