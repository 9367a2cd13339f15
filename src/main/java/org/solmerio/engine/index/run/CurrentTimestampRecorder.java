package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Records a set of pending timestamps, for which other commits can be created
 * (if the timestamp does not change in between). The recorded timestamp sets
 * are used as lower bounds for allowed timestamps.
 * <p>
 * This marked both the assigned and the already scheduled (and possibly
 * executed) jobs, since they need to be completed in order to advance the
 * timestamp.
 * <p>
 * The above semantics ensure two things:
 * <p>
 * First, we assure that commits that arrive out of order are rejected.
 * <p>
 * Second, we support the interpretation of the index at a specific git commit
 * as a snapshot of the index at the "current" timestamp. The system advances
 * with current timestamps and retains these (via the above handling of the
 * timestamp set) until the received version actually passes the current
 * timestamp (after completion of all jobs belonging to that timestamp).
 * <p>
 * The second property is what empowers us to interpret the index as a snapshot
 * of a version. While there are records that do not contain any files at that
 * version, the containers for all files at an index commit are flushed to disk
 * whenever the timestamp advances, at least to a point where a newer index
 * snapshot can be interpreted as fully replacing the old one. Hence, whenever
 * we scan for new files, we know that we can interpret the index as a snapshot
 * at the time of that version.
 * <p>
 * Synchronization is not necessary, since this class is only used in one thread
 * by one {@link PrivilegedJobManager} after the CAS loop for the corresponding
 * action has completed.
 */
public class CurrentTimestampRecorder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stores which timestamps were ever currently assigned by branch.
	 * <p>
	 * The current timestamp is the minimal value in this set. Overwriting the
	 * current timestamp by adding a new value to this set is the single
	 * critical operation to be protected by CAS support.
	 */
	private final Map<String, Set<Long>> timestampsForBranch = new HashMap<>();

	/** Returns a String representation for the current, internal state. */
	public String toStateString() {
		return timestampsForBranch.toString();
	}

	/**
	 * Updates timestamp.
	 * 
	 * @return whether the commit timestamp is smaller than the current timestamp.
	 */
	public boolean updateTimestamp(CommitDescriptor commit) {
		// Jobs without a commit are never out of order.
		if (commit == null) {
			// no locks nor timestamps are needed for this job
			return false;
		}
		// An unknown branch yields -1, so its first timestamp is always accepted. A timestamp
		// equal to the current one is accepted.
		if (commit.getTimestamp() < getTimestamp(commit.getBranchName())) {
			// an out of order scheduling: we skip this commit
			return true;
		}

		Set<Long> timestamps = timestampsForBranch.get(commit.getBranchName());
		if (timestamps == null) {
			timestamps = new HashSet<>();
			timestampsForBranch.put(commit.getBranchName(), timestamps);
		}
		// Adding a larger timestamp leaves the minimum unchanged. The current timestamp advances
		// only once smaller values are discarded.
		timestamps.add(commit.getTimestamp());
		return false;
	}

	/**
	 * Discards all recorded timestamps that belong neither to assigned jobs nor
	 * to jobs waiting for being scheduled.
	 */
	public void discardUnusedTimestamps(List<JobDescriptor> assignedJobs,
			List<JobDescriptor> jobsToSchedule) {
		SetMap<String, Long> usedTimestamps = new SetMap<>();

		insertCommits(assignedJobs, usedTimestamps);
		insertCommits(jobsToSchedule, usedTimestamps);

		// we keep at least the highest updated version in order to not forget
		// how much we advanced
		for (String branchName : timestampsForBranch.keySet()) {
			Set<Long> timestamps = timestampsForBranch.get(branchName);
			// Sets in the map are never empty: each set gets a value when it is created, and this
			// method refills emptied sets. So max and min cannot throw NoSuchElementException.
			Long maxTimestamp = Collections.max(timestamps);

			Set<Long> usedTimestampsForBranch = usedTimestamps.getCollection(branchName);
			// For example, {5, 8, 12} with jobs only at 8 becomes {8}. With no jobs on the branch
			// it becomes {12}.
			if (usedTimestampsForBranch == null) {
				timestamps.clear();
			} else {
				timestamps.retainAll(usedTimestampsForBranch);
			}

			if (timestamps.isEmpty()) {
				timestamps.add(maxTimestamp);
			}
		}
	}

	/**
	 * Used for {@link #discardUnusedTimestamps(List, List)}. It writes the
	 * previously scheduled and assigned commits into a single set.
	 */
	private static void insertCommits(List<JobDescriptor> jobs,
			SetMap<String, Long> usedTimestamps) {
		for (JobDescriptor job : jobs) {
			CommitDescriptor commit = job.getSchedulingCommit();
			if (commit != null) {
				usedTimestamps.add(commit.getBranchName(), commit.getTimestamp());
			}
		}
	}

	/** Returns the current timestamp. */
	public long getTimestamp(String branchName) {
		Set<Long> timestamps = timestampsForBranch.get(branchName);
		if (timestamps == null) {
			// -1 lets any non-negative timestamp pass the out-of-order check.
			return -1;
		}

		return Collections.min(timestamps);
	}

	/** Resets the timestamp to the given value. */
	public void reset(CommitDescriptor commit) {
		if (commit == null) {
			return;
		}
		// All recorded timestamps are replaced, so the current timestamp may move backwards.
		timestampsForBranch.put(commit.getBranchName(),
				CollectionUtils.asHashSet(commit.getTimestamp()));
	}

}
