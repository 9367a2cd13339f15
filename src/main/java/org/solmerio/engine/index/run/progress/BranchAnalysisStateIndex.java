package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

@Index(name = BranchAnalysisStateIndex.INDEX_NAME)
public class BranchAnalysisStateIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Name of this index. */
	protected static final String INDEX_NAME = "branch-analysis-state-index";

	/**
	 * Reserved key stored next to the branch-name keys; a branch with this exact name would clash
	 * with it.
	 */
	private static final String EARLIEST_ROLLBACK_BY_BRANCH = "###earliest-rollback-by-branch###";

	public BranchAnalysisStateIndex(IStore store) {
		super(store);
	}

	@Override

	/**
	 * When performing a rollback for this index, the following algorithm is used:
	 * <ol>
	 * <li>fetch all analysis state metadata that has been stored for each branch</li>
	 * <li>for each branch with a rollback timestamp, for which newer history has been analyzed and no earlier or equal
	 * rollback is recorded: replace the contained value with the rollback timestamp and
	 * {@link EAnalysisState#ROLLBACK_ANALYSIS} and record the rollback timestamp</li>
	 * <li>store the new states and the earliest rollbacks</li>
	 * </ol>
	 */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		var branchesAnalysisState = getAllAnalysisStatesByBranch();

		HashMap<String, Long> earliestRollbacksByBranch = branchesAnalysisState.earliestRollbackByBranch;
		Map<String, AnalysisState> currentStatesByBranch = branchesAnalysisState.analysisStateByBranch;
		Map<String, AnalysisState> rollbackStatesByBranch = new HashMap<>();
		for (Map.Entry<String, AnalysisState> branchAnalysisStateEntry : currentStatesByBranch.entrySet()) {
			String branch = branchAnalysisStateEntry.getKey();
			AnalysisState currentState = branchAnalysisStateEntry.getValue();

			Long rollbackTimestamp = timestampByBranch.get(branch);
			long currentTimestamp = currentState.getTimestamp();
			// Skips branches not being rolled back and branches whose analysis has not yet passed
			// the rollback point. Unboxing the stored timestamp throws if it is null.
			if (rollbackTimestamp == null || currentTimestamp <= rollbackTimestamp) {
				continue;
			}

			long existingRollbackTimestamp = earliestRollbacksByBranch.getOrDefault(branch, Long.MAX_VALUE);
			// An equal or earlier recorded rollback already covers this one, so the stored state
			// stays. Example: recorded 100, new 150 is skipped; new 80 replaces it.
			if (existingRollbackTimestamp <= rollbackTimestamp) {
				continue;
			}

			rollbackStatesByBranch.put(branch, new AnalysisState(rollbackTimestamp, EAnalysisState.ROLLBACK_ANALYSIS));
			earliestRollbacksByBranch.put(branch, rollbackTimestamp);
		}

		// Only changed branches are rewritten, but the whole rollback map is always stored again.
		setAnalysisStates(rollbackStatesByBranch, earliestRollbacksByBranch);
	}

	/**
	 * Fetches all analysis state metadata that has been previously stored for each branch.
	 *
	 * @return the {@link AnalysisState}s by branch name together with the earliest rollback timestamps by branch.
	 */
	private BranchesAnalysisState getAllAnalysisStatesByBranch() throws StorageException {
		PairList<String, byte[]> rawValues = StorageUtils.listStringKeysAndValues(store);
		Map<String, AnalysisState> analysisStatesByBranch = new HashMap<>();
		HashMap<String, Long> earliestRollbackByBranch = new HashMap<>();
		for (Pair<String, byte[]> entry : rawValues) {
			String key = entry.getFirst();
			byte[] value = entry.getSecond();
			switch (key) {
				case EARLIEST_ROLLBACK_BY_BRANCH:
					// The rollback map entry is mixed in with the per-branch entries and is told
					// apart only by its reserved key.
					earliestRollbackByBranch = StorageUtils.deserialize(value);
					break;
				default:
					analysisStatesByBranch.put(key, StorageUtils.deserialize(value));
			}
		}
		return new BranchesAnalysisState(analysisStatesByBranch, earliestRollbackByBranch);
	}

	/** Returns the AnalysisState for the given branch name. */
	public AnalysisState getAnalysisState(String branch) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(branch));
	}

	/**
	 * Returns the branch {@link AnalysisState AnalysisStates} and the stored
	 * {@link BranchAnalysisStateIndex#EARLIEST_ROLLBACK_BY_BRANCH} for the given branch names.
	 */
	private BranchesAnalysisState getBranchesAnalysisState(Set<String> branches) throws StorageException {
		List<String> keys = new ArrayList<>(branches);
		// The rollback map is appended last, which is why the loop below stops one short and the
		// map is read from the final slot.
		keys.add(EARLIEST_ROLLBACK_BY_BRANCH);

		List<byte[]> serializedAnalysisStates = store.getWithStrings(keys);
		Map<String, AnalysisState> analysisStatesByBranch = new HashMap<>();

		for (int i = 0; i < keys.size() - 1; i++) {
			AnalysisState analysisState = StorageUtils.deserialize(serializedAnalysisStates.get(i));
			// Branches with no stored state are left out, so getNextAnalysisState treats them as
			// never analyzed.
			if (analysisState != null) {
				analysisStatesByBranch.put(keys.get(i), analysisState);
			}
		}

		HashMap<String, Long> earliestRollbackByBranch = StorageUtils
				.deserialize(serializedAnalysisStates.get(serializedAnalysisStates.size() - 1));
		return new BranchesAnalysisState(analysisStatesByBranch,
				Optional.ofNullable(earliestRollbackByBranch).orElse(new HashMap<>()));
	}

	/**
	 * Performs the following updates for the given branches:
	 * <ol>
	 * <li>if a branch has unfinished or pre-announced commits and has never been analyzed previously, set to
	 * {@link org.solmerio.engine.index.run.progress.EAnalysisState#INITIAL_ANALYSIS} with the earliest such
	 * timestamp</li>
	 * <li>if a branch has unfinished or pre-announced commits and was in rollback analysis, keep
	 * {@link org.solmerio.engine.index.run.progress.EAnalysisState#ROLLBACK_ANALYSIS}, otherwise set to
	 * {@link org.solmerio.engine.index.run.progress.EAnalysisState#HISTORY_ANALYSIS}</li>
	 * <li>if a branch has finished commits or a recorded rollback but no unfinished commits, set to
	 * {@link org.solmerio.engine.index.run.progress.EAnalysisState#LIVE_ANALYSIS} and remove its earliest rollback</li>
	 * </ol>
	 * <p>
	 * Only states that differ from the stored ones are saved in the persistence layer.
	 *
	 * @param branchesToUpdate
	 *            names of the branches to update.
	 * @param finishedCommits
	 *            A {@link List} of all {@link CommitDescriptor} that are already analyzed and processed.
	 * @param unfinishedCommits
	 *            A {@link Set} of all {@link CommitDescriptor} that are not yet finished analyzed and processed.
	 * @param firstPreAnnouncedCommits
	 *            The first commit descriptor for each branch with pre-announced commits.
	 */
	public void updateBranchAnalysisStates(Set<String> branchesToUpdate, List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> firstPreAnnouncedCommits)
			throws StorageException {

		unfinishedCommits = CollectionUtils.filterToSet(unfinishedCommits, commit -> branchesToUpdate.contains(commit.getBranchName()));
		firstPreAnnouncedCommits = CollectionUtils.filter(firstPreAnnouncedCommits, commit -> branchesToUpdate.contains(commit.getBranchName()));

		// earliestUnfinishedTimestampsByBranch is populated by two sources:
		// the first one is gathered by analysing currently unfinished commits,
		// we store the earliest unfinished commit for each branch.
		// the second one is gathered by the pre-announced commits,
		// we check if there are pre-announced commits that require earlier analysing
		Map<String, Long> earliestUnfinishedTimestampsByBranch = getEarliestUnfinishedTimestampsByBranch(unfinishedCommits, firstPreAnnouncedCommits);

		BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(branchesToUpdate);

		Map<String, AnalysisState> newStates = new HashMap<>();
		// Branches with pending work get their earliest pending timestamp; these entries go in
		// first so the live-analysis steps below cannot overwrite them.
		earliestUnfinishedTimestampsByBranch.forEach((branch, timestamp) -> newStates.put(branch, new AnalysisState(timestamp, getNextAnalysisState(branchesAnalysisState, branch))));

		// For several finished commits on one branch, only the first in list order sets the live
		// timestamp.
		finishedCommits.forEach(commit -> setToLiveAnalysisIfNoStateIsPresent(newStates, commit.getBranchName(), commit.getTimestamp()));
		// A rollback entry is dropped only when its branch switches to live analysis here;
		// branches still pending keep theirs.
		branchesAnalysisState.earliestRollbackByBranch.entrySet().removeIf(entry -> branchesToUpdate.contains(entry.getKey()) && setToLiveAnalysisIfNoStateIsPresent(newStates, entry.getKey(), entry.getValue()));
		// Unchanged states are not written again.
		newStates.entrySet().removeIf(entry -> Objects.equals(branchesAnalysisState.analysisStateByBranch.get(entry.getKey()), entry.getValue()));

		setAnalysisStates(newStates, branchesAnalysisState.earliestRollbackByBranch);
	}

	/**
	 * Sets the given branch to {@link EAnalysisState#LIVE_ANALYSIS} with the given timestamp unless a new state is
	 * already present for it.
	 *
	 * @return whether the state was set.
	 */
	private static boolean setToLiveAnalysisIfNoStateIsPresent(Map<String, AnalysisState> newStates, String branch, long timestamp) {
		if (!newStates.containsKey(branch)) {
			newStates.put(branch, new AnalysisState(timestamp, EAnalysisState.LIVE_ANALYSIS));
			return true;
		}
		return false;
	}

	/**
	 * A branch stays in rollback analysis until it reaches live analysis; every other previously
	 * analyzed branch moves to history analysis.
	 */
	private static EAnalysisState getNextAnalysisState(BranchesAnalysisState branchesAnalysisState, String branch) {
		if (!branchesAnalysisState.analysisStateByBranch.containsKey(branch)) {
			return EAnalysisState.INITIAL_ANALYSIS;
		}
		AnalysisState oldState = branchesAnalysisState.analysisStateByBranch.get(branch);
		if (oldState.getState() == EAnalysisState.ROLLBACK_ANALYSIS) {
			return EAnalysisState.ROLLBACK_ANALYSIS;
		} else {
			return EAnalysisState.HISTORY_ANALYSIS;
		}
	}

	private static void updateWithMinimumTimestamp(Map<String, Long> earliestUnfinishedCommitTimestampByBranch, CommitDescriptor commit) {
		earliestUnfinishedCommitTimestampByBranch.compute(commit.getBranchName(), (key, value) -> {
			if (value == null) {
				return commit.getTimestamp();
			} else {
				return Math.min(commit.getTimestamp(), value);
			}
		});
	}

	/**
	 * Gathers the earliest timestamp of the unfinished and pre-announced commits for each branch.
	 */
	private static Map<String, Long> getEarliestUnfinishedTimestampsByBranch(Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> preAnnouncedCommits) {
		Map<String, Long> earliestUnfinishedCommitTimestampByBranch = new HashMap<>();
		unfinishedCommits.forEach(commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch, commit));
		preAnnouncedCommits.forEach(commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch, commit));
		return earliestUnfinishedCommitTimestampByBranch;
	}

	/**
	 * All branch states and the rollback map are written in one batch call.
	 */
	private void setAnalysisStates(Map<String, AnalysisState> newStates, HashMap<String, Long> earliestRollbackByBranch) throws StorageException {
		PairList<String, byte[]> updatedData = new PairList<>();
		for (Map.Entry<String, AnalysisState> entry : newStates.entrySet()) {
			updatedData.add(entry.getKey(), StorageUtils.serialize(entry.getValue()));
		}
		updatedData.add(EARLIEST_ROLLBACK_BY_BRANCH, StorageUtils.serialize(earliestRollbackByBranch));

		store.putWithStrings(updatedData);
	}

	/** For testing only - required to pre-fill index. */
	public void setAnalysisStateForTesting(CommitDescriptor commit, EAnalysisState analysisState) throws StorageException {
		store.putWithString(commit.getBranchName(), StorageUtils.serialize(new AnalysisState(commit.getTimestamp(), analysisState)));
	}

	/**
	 * Holds the analysis state for every branch.
	 * <p></p>
	 * The
	 * {@link org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex#EARLIEST_ROLLBACK_BY_BRANCH EarliestRollbackByBranch}
	 * object is kept in a separate entry in the index.
	 */
	private class BranchesAnalysisState {
		private final Map<String, AnalysisState> analysisStateByBranch;
		private final HashMap<String, Long> earliestRollbackByBranch;

		private BranchesAnalysisState(Map<String, AnalysisState> analysisStateByBranch, HashMap<String, Long> earliestRollbackByBranch) {

			this.analysisStateByBranch = analysisStateByBranch;
			this.earliestRollbackByBranch = earliestRollbackByBranch;
		}
	}
}
