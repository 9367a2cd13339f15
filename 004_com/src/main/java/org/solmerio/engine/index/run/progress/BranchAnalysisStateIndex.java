package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Central index for tracking timestamp till which data is processed by all
 * engine-analysis workers of SolmeRio Index. The index stores for each branch the
 * analysis mode in addition to the timestamp.
 */
@Index(name = BranchAnalysisStateIndex.INDEX_NAME)
public class BranchAnalysisStateIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Name by which this index is registered to {@link IndexManager} */
	protected final static String INDEX_NAME = "branch-analysis-state-index";

	/** Key for the timestamps of the earliest analysis rollback per branch */
	private static final String EARLIEST_ROLLBACK_BY_BRANCH = "###earliest-rollback-by-branch###";

	/** Constructor */
	public BranchAnalysisStateIndex(IStore store) {
		super(store);
	}

	/** Returns the analysis state by branch */
	public AnalysisState getAnalysisState(String branchName) throws StorageException {
		// The branch name is the store key itself. The rollback map shares this key space under
		// EARLIEST_ROLLBACK_BY_BRANCH, so a branch with that exact name would collide with it.
		return StorageUtils.deserialize(store.getWithString(branchName));
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> eligibilityTimestamps) throws StorageException {
		// Only branches that already have a stored state are visited. Eligibility timestamps for
		// branches without a stored state are ignored.
		BranchesAnalysisState branchesAnalysisState = getAllAnalysisStatesByBranch();
		HashMap<String, Long> earliestRollbacksByBranch = branchesAnalysisState.earliestRollbackByBranch;
		Map<String, AnalysisState> currentStatesByBranch = branchesAnalysisState.analysisStateByBranch;
		Map<String, AnalysisState> rollbackStatesByBranch = new HashMap<>();

		for (Map.Entry<String, AnalysisState> branchAnalysisStateEntry : currentStatesByBranch.entrySet()) {
			String branch = branchAnalysisStateEntry.getKey();
			AnalysisState currentState = branchAnalysisStateEntry.getValue();

			Long rollbackTimestamp = eligibilityTimestamps.get(branch);
			long currentTimestamp = currentState.getTimestamp();

			// A rollback applies only if the branch has progressed past the eligible point. For
			// example, a state at 500 with eligibility 300 is rolled back to 300, while equal
			// timestamps leave the branch untouched.
			if (rollbackTimestamp != null && currentTimestamp > rollbackTimestamp) {
				// Long.MAX_VALUE stands for "no rollback recorded", so the first rollback of a
				// branch is never skipped.
				long existingRollbackTimestamp = earliestRollbacksByBranch.getOrDefault(branch, Long.MAX_VALUE);
				// If an earlier or equal rollback is already recorded, this one is skipped. For
				// example, with 200 recorded, a new 300 is skipped and a new 100 replaces it.
				if (existingRollbackTimestamp <= rollbackTimestamp) {
					continue;
				}

				rollbackStatesByBranch.put(branch,
						new AnalysisState(rollbackTimestamp, EAnalysisState.ROLLBACK_ANALYSIS));

				earliestRollbacksByBranch.put(branch, rollbackTimestamp);
			}
		}
		// Only rolled-back branches are written, but the rollback map is always rewritten in full,
		// even when nothing changed.
		setAnalysisStates(rollbackStatesByBranch, earliestRollbacksByBranch);
	}

	/** Returns {@link BranchesAnalysisState} for all branches. */
	private BranchesAnalysisState getAllAnalysisStatesByBranch() throws StorageException {
		// Reads the whole store. If the rollback key is absent, the map stays empty and mutable.
		PairList<String, byte[]> rawValues = StorageUtils.listStringKeysAndValues(store);
		Map<String, AnalysisState> analysisStatesByBranch = new HashMap<>();
		HashMap<String, Long> earliestRollbackByBranch = new HashMap<>();

		for (Pair<String, byte[]> entry : rawValues) {
			String key = entry.getFirst();
			byte[] value = entry.getSecond();

			switch (key) {
			case EARLIEST_ROLLBACK_BY_BRANCH:
				earliestRollbackByBranch = StorageUtils.deserialize(value);
				break;
			default:
				analysisStatesByBranch.put(key, StorageUtils.deserialize(value));
				break;
			}
		}

		return new BranchesAnalysisState(analysisStatesByBranch, earliestRollbackByBranch);
	}

	/** Returns {@link BranchesAnalysisState} for given branches. */
	private BranchesAnalysisState getBranchesAnalysisState(Set<String> branches) throws StorageException {
		// Order of keys is important: First branches, then rollback.
		List<String> keys = new ArrayList<>(branches);
		keys.add(EARLIEST_ROLLBACK_BY_BRANCH);

		// Results are positional and match the keys list. The last element belongs to the rollback
		// key, so the loop below stops one short of it.
		List<byte[]> serializedAnalysisStates = store.getWithStrings(keys);
		Map<String, AnalysisState> analysisStatesByBranch = new HashMap<>();

		for (int i = 0; i < keys.size() - 1; i++) {
			AnalysisState analysisState = StorageUtils.deserialize(serializedAnalysisStates.get(i));
			// Branches without a stored value are left out, so getNextAnalysisState treats them as
			// INITIAL_ANALYSIS.
			if (analysisState != null) {
				analysisStatesByBranch.put(keys.get(i), analysisState);
			}
		}

		HashMap<String, Long> earliestRollbackByBranch = StorageUtils
				.deserialize(serializedAnalysisStates.get(serializedAnalysisStates.size() - 1));

		// A missing rollback map becomes an empty mutable map, because callers put into it and
		// call removeIf on it.
		return new BranchesAnalysisState(analysisStatesByBranch,
				Optional.ofNullable(earliestRollbackByBranch).orElse(new HashMap<>()));
	}

	/**
	 * Updates the analysis state for all branches which contain at least one
	 * commit among the finished and unfinished commits. A branch with unfinished
	 * commits is set to a state at its earliest unfinished commit:
	 * {@link EAnalysisState#INITIAL_ANALYSIS} if no state is present yet,
	 * {@link EAnalysisState#ROLLBACK_ANALYSIS} if the branch currently is in
	 * rollback analysis and {@link EAnalysisState#HISTORY_ANALYSIS} otherwise.
	 * Branches without unfinished commits are set to
	 * {@link EAnalysisState#LIVE_ANALYSIS}.
	 * 
	 * @param branchesToUpdate
	 *            Only unfinished and pre-announced commits on branches contained
	 *            in this set are considered.
	 * @param finishedCommits
	 *            Commits which are finished. Each branch to which one of these
	 *            commits belongs will be set to "live analysis" if it has no
	 *            unfinished commit.
	 * @param unfinishedCommits
	 *            Commits which are unfinished and for which an
	 *            {@link IAnalysisCommitLoader} is available. Each branch to which
	 *            these commits belong is set to an analysis state around the
	 *            commit with the lowest timestamp.
	 * @param firstPreAnnouncedCommits
	 *            Commits which are unfinished but for which no
	 *            {@link IAnalysisCommitLoader} is available yet (pre-announced).
	 *            Each branch to which these commits belong is also set to an
	 *            analysis state around the commit with the lowest timestamp.
	 */
	public void updateBranchAnalysisStates(Set<String> branchesToUpdate, List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> firstPreAnnouncedCommits)
			throws StorageException {
		// Only unfinished and pre-announced commits are filtered by branchesToUpdate. Finished
		// commits are not filtered.
		unfinishedCommits = CollectionUtils.filterToSet(unfinishedCommits,
				commit -> branchesToUpdate.contains(commit.getBranchName()));
		firstPreAnnouncedCommits = CollectionUtils.filter(firstPreAnnouncedCommits,
				commit -> branchesToUpdate.contains(commit.getBranchName()));

		Map<String, Long> earliestUnfinishedTimestampsByBranch = getEarliestUnfinishedTimestampsByBranch(
				unfinishedCommits, firstPreAnnouncedCommits);

		// Stored states are loaded only for branchesToUpdate, while the rollback map is loaded for
		// all branches. A branch outside the set is therefore never equal to a loaded state and is
		// always written.
		BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(branchesToUpdate);

		// Each branch in this set will be updated.
		Map<String, AnalysisState> newStates = new HashMap<>();

		// Find new analysis states around first unfinished commits.
		earliestUnfinishedTimestampsByBranch.forEach(
				(branch, timestamp) -> newStates.put(branch,
						new AnalysisState(timestamp, getNextAnalysisState(branchesAnalysisState, branch))));

		// Find new last analysis states for branches without unfinished commits.
		finishedCommits.forEach(commit -> setToLiveAnalysisIfNoStateIsPresent(newStates, commit.getBranchName(),
				commit.getTimestamp()));

		// Find new analysis states for branches that have had a rollback event.
		branchesAnalysisState.earliestRollbackByBranch.entrySet()
				.removeIf(entry -> setToLiveAnalysisIfNoStateIsPresent(newStates, entry.getKey(), entry.getValue()));

		// Remove all branches from newStates which have not changed
		newStates.entrySet().removeIf(entry -> Objects.equals(
				branchesAnalysisState.analysisStateByBranch.get(entry.getKey()), entry.getValue()));

		// The order of the steps matters because the live-analysis helper never overwrites.
		// Unfinished states are put first, so a branch with an unfinished commit never becomes
		// live. For several finished commits of one branch, the first in list order fixes the
		// timestamp. A rollback entry is removed only when it itself sets the branch live. If a
		// finished commit already did so, the entry is kept.
		setAnalysisStates(newStates, branchesAnalysisState.earliestRollbackByBranch);
	}

	/**
	 * Adds a new branch-timestamp entry with "live analysis" to <code>newStates</code> if the branch is not
	 * already present.
	 * @return true if the branch-timestamp pair was added.
	 */
	private static boolean setToLiveAnalysisIfNoStateIsPresent(Map<String, AnalysisState> newStates, String branch,
			long timestamp) {
		// Never overwrites an existing entry. The boolean result drives the removeIf over the
		// rollback map.
		if (!newStates.containsKey(branch)) {
			newStates.put(branch, new AnalysisState(timestamp, EAnalysisState.LIVE_ANALYSIS));
			return true;
		}
		return false;
	}

	/**
	 * Gets the next analysis state based on the current analysis state of
	 * <code>branch</code>.
	 */
	private static EAnalysisState getNextAnalysisState(BranchesAnalysisState branchesAnalysisState, String branch) {
		// No stored state means the branch has never been analyzed.
		if (!branchesAnalysisState.analysisStateByBranch.containsKey(branch)) {
			return EAnalysisState.INITIAL_ANALYSIS;
		}

		AnalysisState oldState = branchesAnalysisState.analysisStateByBranch.get(branch);

		// Rollback analysis is kept until the branch has no unfinished commits. Every other stored
		// state, including LIVE_ANALYSIS, becomes HISTORY_ANALYSIS.
		if (oldState.getState() == EAnalysisState.ROLLBACK_ANALYSIS) {
			return EAnalysisState.ROLLBACK_ANALYSIS;
		}

		return EAnalysisState.HISTORY_ANALYSIS;
	}

	/** Updates a map of earliest commit timestamps per branch-name */
	private static void updateWithMinimumTimestamp(Map<String, Long> earliestUnfinishedCommitTimestampByBranch,
			CommitDescriptor commit) {
		// Keeps the minimum per branch. For example, commits at 300 and then 200 leave 200.
		earliestUnfinishedCommitTimestampByBranch.compute(commit.getBranchName(), (key, value) -> {
			if (value == null) {
				return commit.getTimestamp();
			} else {
				return Math.min(commit.getTimestamp(), value);
			}
		});
	}

	/** Returns a map of all earliest unfinished/pre-announced commit timestamps per branch */
	private static Map<String, Long> getEarliestUnfinishedTimestampsByBranch(
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> preAnnouncedCommits) {
		Map<String, Long> earliestUnfinishedCommitTimestampByBranch = new HashMap<>();

		unfinishedCommits.forEach(commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch,
				commit));

		// Pre-announced commits go into the same map, so they can lower a branch's minimum set by
		// unfinished commits.
		preAnnouncedCommits.forEach(commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch,
				commit));

		return earliestUnfinishedCommitTimestampByBranch;
	}

	/** Stores given analysis states in index */
	private void setAnalysisStates(Map<String, AnalysisState> newStates,
			HashMap<String, Long> earliestRollbackByBranch) throws StorageException {
		// All states and the rollback map are written in one putWithStrings call.
		PairList<String, byte[]> updatedData = new PairList<>();

		for (Map.Entry<String, AnalysisState> entry : newStates.entrySet()) {
			updatedData.add(entry.getKey(), StorageUtils.serialize(entry.getValue()));
		}

		// The rollback map is always written, even when it is empty.
		updatedData.add(EARLIEST_ROLLBACK_BY_BRANCH, StorageUtils.serialize(earliestRollbackByBranch));
		store.putWithStrings(updatedData);
	}

	/** Updates the state of {@code commit} to {@code analysisState} */
	public void setAnalysisStateForTesting(CommitDescriptor commit, EAnalysisState analysisState)
			throws StorageException {
		// Writes a single branch state directly and leaves the rollback map untouched.
		store.putWithString(commit.getBranchName(), StorageUtils.serialize(new AnalysisState(commit.getTimestamp(), analysisState)));
	}

	/** Represents the analysis states by branch with additional helper attributes. */
	private class BranchesAnalysisState {
		/** The analysis state for each branch */
		private final Map<String, AnalysisState> analysisStateByBranch;

		/**
		 * The lowest timestamp at which rollback analysis may continue or where started per branch.
		 */
		private final HashMap<String, Long> earliestRollbackByBranch;

		/**
		 * Stores the given maps without copying. performRollback and updateBranchAnalysisStates
		 * mutate earliestRollbackByBranch in place and then persist that same map.
		 */
		private BranchesAnalysisState(Map<String, AnalysisState> analysisStateByBranch, HashMap<String, Long> earliestRollbackByBranch) {
			this.analysisStateByBranch = analysisStateByBranch;
			this.earliestRollbackByBranch = earliestRollbackByBranch;
		}
	}
}
