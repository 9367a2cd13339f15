package org.solmerio.engine.index.run;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A queue for scheduled jobs. Jobs are organized by their scheduling commit, ordered by the commit timestamp
 * (earliest scheduling commit first).
 */
public class JobQueue implements Serializable {

	/** Version number for serialization. */
	private static final long serialVersionUID = 1L;

	/** The logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The registered jobs by their scheduling commit in FIFO order.
	 */
	private SortedCommitToJobListMap jobsBySchedulingCommit = createJobsBySchedulingCommitMap();

	/**
	 * Map for each branch name to the set of all commit timestamps for which a pre-announcement arrived. These
	 * pre-announcements are discarded again once a job for a corresponding or later commit is extracted.
	 */
	private Map<String, SortedSet<Long>> schedulingPreAnnouncements = new HashMap<>();

	/**
	 * Insert a job into the job queue (based on scheduling commit).
	 */
	public void insertJob(JobDescriptor job) {
		jobsBySchedulingCommit.add(job.getSchedulingCommit(), job);
	}

	/** Inserts the given pre-announcements from build events. */
	public void insertPreAnnouncements(List<CommitDescriptor> preAnnouncements) {
		for (CommitDescriptor commit : preAnnouncements) {
			schedulingPreAnnouncements
					.computeIfAbsent(commit.getBranchName(), x -> new TreeSet<>())
					.add(commit.getTimestamp());
		}
	}

	/**
	 * Returns the earliest pre-announced commit for each branch that has pre-announcements.
	 */
	@SuppressWarnings("unused")
	public List<CommitDescriptor> getFirstPreAnnouncedCommits() {
		// Branches whose timestamp sets were emptied by a rollback are skipped, because first()
		// would throw on an empty set.
		return schedulingPreAnnouncements.entrySet().stream().filter(entry -> !entry.getValue().isEmpty())
				.map(entry -> new CommitDescriptor(entry.getKey(), entry.getValue().first())).collect(Collectors.toList());
	}

	/** Returns whether the job queue is empty. */
	public boolean isEmpty() {
		return size() == 0;
	}

	/** Checks whether there is are no jobs depending on the given delta. */
	public boolean isUnusedDelta(String deltaName) {
		for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
			if (job.hasInputDeltaName(deltaName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Extracts the best assignable job in the queue. Returns <code>null</code> if no assignable job could be found.
	 */
	public JobDescriptor extractNextAssignableJob(List<JobDescriptor> assignedJobs,
			CommitDescriptorIndex commitDescriptorIndex, boolean isDeleting,
			FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerResolver)
					throws StorageException, TriggerCompilationException {
		BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs, jobsBySchedulingCommit,
				schedulingPreAnnouncements, triggerResolver, commitDescriptorIndex, isDeleting);
		JobDescriptor bestJob = jobFinder.findBestAssignableJob();

		if (bestJob != null) {
			// remove next job
			CommitDescriptor schedulingCommit = bestJob.getSchedulingCommit();
			// The finder works on this same map, so the job it returns must still be here; a miss
			// means the map and the finder disagree.
			CCSMAssert.isTrue(jobsBySchedulingCommit.remove(schedulingCommit, bestJob),
					"Did not find job in job queue!");

			// if list is empty now, we can remove it from the map
			if (jobsBySchedulingCommit.getCollection(schedulingCommit).isEmpty()) {
				jobsBySchedulingCommit.removeCollection(schedulingCommit);
			}

			// pre-announcements up to the scheduling commit are no longer needed
			discardPreAnnouncements(schedulingCommit);
		}

		return bestJob;
	}

	/** Discards all pre-announcements registered for the given commit or earlier. */
	private void discardPreAnnouncements(CommitDescriptor commit) {
		if (commit == null) {
			return;
		}

		String branchName = commit.getBranchName();
		SortedSet<Long> timestamps = schedulingPreAnnouncements.get(branchName);
		if (timestamps == null) {
			return;
		}

		// Commits are ordered by timestamp. Thus, we can simply remove the head set from the head of the queue
		timestamps.headSet(commit.getTimestamp() + 1).clear();
		if (timestamps.isEmpty()) {
			schedulingPreAnnouncements.remove(branchName);
		}
	}

	/** Removes all jobs which are associated with the provided trigger. */
	public void removeJobsForTrigger(String triggerName) {
		// Lists are removed while iterating over the keys; this relies on getKeys not being a live
		// view of the map.
		for (CommitDescriptor commit : jobsBySchedulingCommit.getKeys()) {
			jobsBySchedulingCommit.getCollection(commit)
					.removeIf(job -> triggerName.equals(job.getTriggerName()));
			if (jobsBySchedulingCommit.getCollection(commit).isEmpty()) {
				jobsBySchedulingCommit.removeCollection(commit);
				// Pre-announcements are dropped only when the commit has no jobs left, unlike
				// extraction, which drops them for every extracted job.
				discardPreAnnouncements(commit);
			}
		}
	}

	/**
	 * Assigns the given delta name to an existing job that has not yet received a delta for the given store and has the same
	 * output commit descriptor. Trigger that this job was created on should match that on which the job was created.
	 * 
	 * @return true if a corresponding job could be found and the delta name was assigned to it. False otherwise.
	 */
	public boolean assignDeltaToExistingJob(JobDescriptor job, BlockTrigger trigger, String store, String deltaId) {
		CommitDescriptor outputCommit = job.getOutputCommit();
		CCSMAssert.isNotNull(outputCommit, "Executed job should always have valid commit!");
		// Jobs are looked up by the executed job's output commit used as a scheduling commit, so
		// only jobs scheduled on that commit are candidates.
		List<JobDescriptor> jobs = jobsBySchedulingCommit.getCollectionOrEmpty(outputCommit);
		for (JobDescriptor existingJob : jobs) {
			boolean triggerMatches = existingJob.getTriggerName().equals(trigger.getName());
			if (!triggerMatches) {
				continue;
			}

			// Unless the trigger merges input deltas, a job may only hold a single delta name per store.
			if (trigger.isMergeInputDeltas() || existingJob.getInputDeltaNamesForStore(store).isEmpty()) {
				existingJob.addInputDeltaName(store, deltaId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes all jobs executed/scheduled after the given commit on the given branch. Clears pre-announcements from
	 * these jobs as well. Returns set of names of delta that can be discarded.
	 * 
	 * @param preserveCommit     the point of time where to discard the jobs
	 * @param timestampForBranch the maximum timestamps to be preserved in the build store for each branch
	 * @param triggerLookup      lookup for the trigger of a job
	 */
	public Set<String> discardScheduledJobs(CommitDescriptor preserveCommit,
			Map<String, Long> timestampForBranch,
			FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerLookup) {

		List<JobDescriptor> jobsToPreserve = new ArrayList<>();
		Set<String> discardDeltaNames = new HashSet<>();
		Set<String> preserveDeltaNames = new HashSet<>();
		for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
			boolean preserveJob = false;

			// Without a preserve commit, all jobs are discarded.
			if (preserveCommit != null) {
				try {
					ITrigger trigger = triggerLookup.apply(job);
					// Jobs with a null scheduling commit are kept, and a branch missing from the
					// map defaults to Long.MAX_VALUE, so all of that branch's jobs are kept.
					preserveJob = trigger.preserveInCaseOfRollback() || job.getSchedulingCommit() == null || job
							.getSchedulingCommit().getTimestamp() <= timestampForBranch
									.getOrDefault(job.getSchedulingCommit().getBranchName(), Long.MAX_VALUE);
				} catch (TriggerCompilationException e) {
					// A job whose trigger cannot be obtained is discarded.
					LOGGER.error(
							"Failed to obtain trigger " + job.getTriggerName() + " for job " + job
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

		// Roll back the pre-announcements of all branches using the timestamps to preserve.
		rollbackPreAnnouncements(preserveCommit, timestampForBranch);

		// The map is rebuilt from scratch so that jobs keep their timestamp order and no empty
		// lists are left behind.
		jobsBySchedulingCommit.clear();
		jobsToPreserve.forEach(this::insertJob);

		// Don't discard deltas that are still needed by the preserved jobs
		discardDeltaNames.removeAll(preserveDeltaNames);

		return discardDeltaNames;
	}

	/**
	 * For each branch, we remove all pre-announcements that happened on the given branch and are more recent than the
	 * last build store version to preserve commit for that branch.
	 * 
	 * If we have no preserve commit version, we simply remove all pre-announcements.
	 */
	private void rollbackPreAnnouncements(CommitDescriptor preserveCommit, Map<String, Long> timestampForBranch) {
		if (preserveCommit == null) {
			schedulingPreAnnouncements.clear();
			return;
		}

		for (Map.Entry<String, SortedSet<Long>> entry : schedulingPreAnnouncements.entrySet()) {
			Long cutOffTimestamp = timestampForBranch.get(entry.getKey());
			if (cutOffTimestamp != null) {
				// The bound is inclusive, so adding 1 keeps the pre-announcement at exactly the
				// cut-off timestamp and removes only later ones.
				entry.getValue().tailSet(cutOffTimestamp + 1).clear();
			}
		}
	}

	/**
	 * Returns true iff there already exists a job for this commit for the given configuration.
	 */
	public boolean existsJobForCommit(String triggerName, CommitDescriptor commitDescriptor) {
		List<JobDescriptor> jobs = jobsBySchedulingCommit.getCollectionOrEmpty(commitDescriptor);

		return jobs.stream().filter(job -> job.getTriggerName().equals(triggerName)).findAny().isPresent();
	}

	/** Returns true iff there exists a job for at least one commit for the given configuration. */
	public boolean existsJob(String triggerName) {
		return jobsBySchedulingCommit.getValues().stream().filter(job -> job.getTriggerName().equals(triggerName)).findAny()
				.isPresent();
	}

	/** Returns all scheduled but not yet assigned jobs. */
	public UnmodifiableList<JobDescriptor> getAllJobs() {
		return CollectionUtils.asUnmodifiable(jobsBySchedulingCommit.getValues());
	}

	/**
	 * Returns all non-null scheduling commits that have at least one job in the queue.
	 */
	public Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
		Set<CommitDescriptor> result = new HashSet<>(jobsBySchedulingCommit.getKeys());
		// Jobs without a scheduling commit are stored under a null key, which must not appear in
		// the result.
		result.remove(null);
		return result;
	}

	/** Returns the size of the job queue. */
	public int size() {
		return jobsBySchedulingCommit.getValueCount();
	}

	/** Writes the object to the given stream. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The job count goes first so that readObject knows how many objects to read; the write
		// order here must match the read order there.
		out.writeInt(size());
		for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
			out.writeObject(job);
		}

		out.writeInt(schedulingPreAnnouncements.size());
		for (Map.Entry<String, SortedSet<Long>> entry : schedulingPreAnnouncements.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeInt(entry.getValue().size());
			for (long timestamp : entry.getValue()) {
				out.writeLong(timestamp);
			}
		}
	}

	/** Reads the object from the given stream. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Custom deserialization does not run field initializers, so the sorted map has to be
		// recreated before jobs are inserted.
		jobsBySchedulingCommit = createJobsBySchedulingCommitMap();

		// read jobs
		int count = in.readInt();
		for (int i = 0; i < count; ++i) {
			// Jobs are re-inserted one by one, which rebuilds the grouping by scheduling commit
			// from each job's own commit.
			insertJob((JobDescriptor) in.readObject());
		}

		// read pre-announcements
		count = in.readInt();
		schedulingPreAnnouncements = new HashMap<>();
		for (int i = 0; i < count; i++) {
			String branchName = in.readUTF();
			SortedSet<Long> timestamps = new TreeSet<>();

			int timestampCount = in.readInt();
			for (int j = 0; j < timestampCount; j++) {
				timestamps.add(in.readLong());
			}

			schedulingPreAnnouncements.put(branchName, timestamps);
		}
	}

	/** Creates the default sorted scheduling commit map. */
	private static SortedCommitToJobListMap createJobsBySchedulingCommitMap() {
		return new SortedCommitToJobListMap();
	}

	/**
	 * An implementation of {@link ListMap} that sorts the {@link CommitDescriptor}s using
	 * {@link CommitDescriptor#BY_TIMESTAMP_COMPARATOR}.
	 */
	static class SortedCommitToJobListMap extends ListMap<CommitDescriptor, JobDescriptor> {

		/** Version number for serialization. */
		private static final long serialVersionUID = 1L;

		/** {@inheritDoc} */
		@Override
		protected Map<CommitDescriptor, List<JobDescriptor>> createUnderlyingMap() {
			// Keys are ordered by timestamp, so two commits with equal timestamps share one list,
			// and iteration yields the earliest scheduling commit first.
			return new TreeMap<>(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		}
	}
}
