package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** Class that tracks progress made on the stores, separately for each branch. */
/* package */class AnalysisProgressRecorder implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Keys are branch names. */
	private final Map<String, BranchAnalysisState> branchAnalysisStates = new HashMap<>();

	/** Creates a string representation of the state. */
	public String toStateString() {
		// Shows the per-branch maps of timestamps to written stores.
		return branchAnalysisStates.toString();
	}

	/**
	 * Update the store records of the timestamps that were written for the given
	 * scheduling commit. This is done to track what holes were introduced by
	 * different commit plans and must be incrementally updated as soon as analysis
	 * for a commit finished, so that the state is taken into account when
	 * determining commit plans which may only include the processing of a single
	 * timestamp.
	 * 
	 * @param commit
	 *            the commit whose analysis was just completed.
	 * @param writeStores
	 *            the stores written for the commit.
	 */
	public void updateWrittenStores(CommitDescriptor commit, Set<String> writeStores) {
		// A null commit records nothing.
		if (commit == null) {
			return;
		}

		getBranchAnalysisState(commit).updateWrittenStores(commit.getTimestamp(), writeStores);
	}

	/** Returns the analysis state of the branch of the given commit. */
	private BranchAnalysisState getBranchAnalysisState(CommitDescriptor commit) {
		return getBranchAnalysisState(commit.getBranchName());
	}

	private BranchAnalysisState getBranchAnalysisState(String branchName) {
		// Creates an empty state on first access, so queries and discards also add an entry for an
		// unknown branch.
		return branchAnalysisStates.computeIfAbsent(branchName, x -> new BranchAnalysisState());
	}

	/**
	 * Discards all analysis state for timestamps that are neither in the list of
	 * recently scheduled jobs, nor in the supplied additional timestamps. This
	 * makes sure that the analysis state remains minimal.
	 */
	public void discardUnusedTimestamps(List<JobDescriptor> assignedJobs, Set<CommitDescriptor> scheduledCommits) {
		// Groups the used timestamps by branch name so each branch prunes only its own entries.
		SetMap<String, Long> usedTimestamps = new SetMap<>();
		insertCommits(CollectionUtils.map(assignedJobs, JobDescriptor::getSchedulingCommit), usedTimestamps);
		insertCommits(scheduledCommits, usedTimestamps);

		// Entries are never removed from the map during this loop, so iterating the key set while
		// calling get is fine.
		for (String branchName : branchAnalysisStates.keySet()) {
			BranchAnalysisState branchAnalysisState = branchAnalysisStates.get(branchName);
			// Branches with no used timestamp are left untouched rather than cleared.
			if (branchAnalysisState != null && usedTimestamps.containsCollection(branchName)) {
				branchAnalysisState.discardUnusedTimestamps(usedTimestamps.getCollection(branchName));
			}
		}
	}

	/** Inserts the timestamps into the given {@link SetMap}. */
	private static void insertCommits(Collection<CommitDescriptor> commits, SetMap<String, Long> usedTimestamps) {
		for (CommitDescriptor commit : commits) {
			// Null commits, for example jobs without a scheduling commit, are skipped instead of
			// failing on getBranchName.
			if (commit == null) {
				continue;
			}
			usedTimestamps.add(commit.getBranchName(), commit.getTimestamp());
		}
	}

	/**
	 * Returns information about the commit at which a conflict would be detected
	 * during plan evaluation of a plan starting at the scheduling commit.
	 * 
	 * @param schedulingCommit
	 *            The commit for which the least timestamp and read stores
	 *            requirements are relevant.
	 * @param transitiveWriteStores
	 *            The set of transitive store write dependencies that might overlap
	 *            with another producer job, and thus cause a conflict.
	 * @param isPriviledgedTrigger
	 *            if true, every later recorded timestamp counts as a write overlap.
	 * 
	 * @return information about a commit at which a conflict was detected, or
	 *         which cannot be processed at the time.
	 */
	public Optional<ConflictInfo> getPotentialConflictInfo(CommitDescriptor schedulingCommit,
			Set<String> transitiveWriteStores, boolean isPriviledgedTrigger) {

		// If the scheduling commit is not set, there is no conflict that affects it.
		if (schedulingCommit == null) {
			return Optional.empty();
		}

		return getBranchAnalysisState(schedulingCommit).getConflictInfo(schedulingCommit, transitiveWriteStores,
				isPriviledgedTrigger);
	}

	/** Discard all analysis information for future commits. */
	public void discardFutureProgress(String branchName, long timestamp) {
		getBranchAnalysisState(branchName).discardFutureProgress(timestamp);
	}

	/** Tracks the state for a single branch. */
	private static class BranchAnalysisState implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Records the store write update that was performed by a certain timestamp. This
		 * should always be a continuous prefix of possible timestamps. We use this
		 * tracking only for "producer" commit plans (in which case the plan can only
		 * include a single timestamp). Thus, we assume that all stores read from the
		 * plan have been completed for relevant timestamps.
		 */
		private final SortedMap<Long, Set<String>> writtenStoresByTimestamp = new TreeMap<>();

		/**
		 * Tracks a non-hole boundary for the timestamps recorded in
		 * {@link #writtenStoresByTimestamp}. We need to track this so we can reset the
		 * default boundary if the "first" entry is removed during
		 * {@link #discardUnusedTimestamps(Set)}.
		 */
		private long completionBoundaryTimestamp = 0;

		/** Update write stores for a timestamp. */
		public void updateWrittenStores(long timestamp, Set<String> writeStores) {
			// Repeated updates for the same timestamp merge into one set instead of replacing it.
			writtenStoresByTimestamp.computeIfAbsent(timestamp, x -> new HashSet<>()).addAll(writeStores);
		}

		/** Discards progress/state information from timestamps beyond the limit. */
		public void discardFutureProgress(long limitTimestamp) {
			writtenStoresByTimestamp.keySet().removeIf(timestamp -> timestamp > limitTimestamp);
			// Lowers the boundary below the limit but never raises it; with boundary 10 and limit
			// 7 it becomes 6, with boundary 3 it stays 3.
			completionBoundaryTimestamp = Math.min(completionBoundaryTimestamp, limitTimestamp - 1);
		}

		/**
		 * Like {@link AnalysisProgressRecorder#getPotentialConflictInfo}, but in the
		 * context of this branch.
		 */
		public Optional<ConflictInfo> getConflictInfo(CommitDescriptor schedulingCommit,
				Set<String> transitiveWriteStores, boolean isPriviledgedTrigger) {
			// Keys are iterated in ascending order, so the earliest conflicting timestamp is
			// returned.
			for (long timestamp : writtenStoresByTimestamp.keySet()) {
				Set<String> writeIntersection = CollectionUtils.intersectionSet(
						writtenStoresByTimestamp.get(timestamp), transitiveWriteStores);
				// A privileged trigger conflicts with any later recorded timestamp, whether or not
				// its stores overlap.
				boolean hasWriteOverlap = isPriviledgedTrigger || !writeIntersection.isEmpty();

				// NOTE We currently require that a scheduling commit introduces updates to
				// any of the to be written stores, in order to identify its place on the
				// timeline.
				if (timestamp > schedulingCommit.getTimestamp() && hasWriteOverlap) {
					// The conflict commit uses the scheduling commit's branch and the recorded
					// timestamp that overlaps.
					return Optional.of(new ConflictInfo(
							new CommitDescriptor(schedulingCommit.getBranchName(), timestamp)));
				}
			}

			// If a scheduling commit is asking for an analysis that is prior to the "hole"
			// we might have some error. We need to make sure we do not miss its update.
			if (schedulingCommit.getTimestamp() <= completionBoundaryTimestamp) {
				return Optional.of(new ConflictInfo(
						new CommitDescriptor(schedulingCommit.getBranchName(), completionBoundaryTimestamp)));
			}

			return Optional.empty();
		}

		/**
		 * Discards all commits not required by the given list of timestamps. The
		 * latest recorded timestamp is always kept.
		 */
		public void discardUnusedTimestamps(Set<Long> usedTimestamps) {
			if (writtenStoresByTimestamp.isEmpty()) {
				return;
			}

			Long maxTimestamp = writtenStoresByTimestamp.lastKey();
			// The latest timestamp is always kept, even when unused, so the map is never emptied
			// here and firstKey below cannot throw.
			usedTimestamps.add(maxTimestamp);
			// Retaining through the key set view removes the matching entries from the map itself.
			writtenStoresByTimestamp.keySet().retainAll(usedTimestamps);
			// The first surviving key, minus one, becomes the boundary; with keys {5, 9} kept it
			// is 4, so a later request for timestamp 4 or earlier is reported as a conflict at 4.
			completionBoundaryTimestamp = writtenStoresByTimestamp.firstKey() - 1;
		}

		@Override
		public String toString() {
			return writtenStoresByTimestamp.toString();
		}
	}

	/**
	 * Used as a descriptor of information regarding potential conflicts caused by
	 * analyses that are in flight or the state of the analysis.
	 */
	public static class ConflictInfo {

		/** The commit at which a conflict would be detected. */
		private final CommitDescriptor conflictCommit;

		/** Ctor. */
		public ConflictInfo(CommitDescriptor commitDescriptor) {
			conflictCommit = commitDescriptor;
		}

		/** Getter. */
		public CommitDescriptor getConflictCommit() {
			return conflictCommit;
		}
	}
}
