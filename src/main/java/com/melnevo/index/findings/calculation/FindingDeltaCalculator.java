/*
 * Compares the tracked findings below a uniform path at two commits and splits them into three
 * groups: findings present only at the end commit, findings present at both commits that the code
 * change index keeps as lying in changed code, and findings present only at the start commit.
 * computeDelta runs computeUnfilteredDelta first. It then runs applyFilter, which passes each of
 * the three lists through the same category/group, assessment, regex and task filters in that
 * order. Finally it hands the kept findings to the branch-head findings index to update death
 * commits. All storage access goes through the project storage system held by the
 * FindingsCalculationInfo passed in, and the class keeps no state of its own.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utilities for computing finding deltas between two commits. */
public class FindingDeltaCalculator {

	/** Computes a {@link FindingDelta} for the passed settings. */
	public static FindingDelta computeDelta(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			FindingsFilterSettings filterSettings, boolean excludeFindingsBeforeStart, boolean numericDeltaOnly,
			FindingsCalculationInfo calculationInfo) throws StorageException, ServiceException {
		// A finding counts as removed or added by its map key: a key seen only at start is
		// removed, and a key seen only at end is added.
		FindingDelta findingDelta = computeUnfilteredDelta(uniformPath, start, end, excludeFindingsBeforeStart,
				calculationInfo);
		// The filter shrinks the three lists but copies the three counts and the summary unchanged
		// from the unfiltered delta, so the counts returned below describe the findings before
		// filtering.
		FindingDelta filteredFindingDelta = applyFilter(findingDelta, filterSettings, calculationInfo);

		// In numeric mode the lists are replaced by empty ones and the summary by null, and no
		// death commits are written, so only the three counts carry information.
		if (numericDeltaOnly) {
			// does not need any further processing so return early here
			return new FindingDelta(CollectionUtils.emptyList(), CollectionUtils.emptyList(),
					CollectionUtils.emptyList(), filteredFindingDelta.getNumberOfAddedFindings(),
					filteredFindingDelta.getNumberOfFindingsInChangedCode(),
					filteredFindingDelta.getNumberOfRemovedFindings(), null);
		}
		// Runs only for the full result, and only after filtering, so death commits are updated
		// just for findings that survived the filters.
		updateDeathCommits(end, filteredFindingDelta.getAddedFindings(),
				filteredFindingDelta.getFindingsInChangedCode(),
				filteredFindingDelta.getRemovedFindings(), calculationInfo);

		return filteredFindingDelta;
	}

	/**
	 * Applies the filter settings in {@code filterSettings} to a
	 * {@code findingDelta}. Throws a ServiceNotFoundException if the
	 * assessment filter doesn't contain a valid traffic light color.
	 */
	public static FindingDelta applyFilter(FindingDelta findingDelta, FindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo) throws ServiceException, StorageException {
		SchemaAwareStorageSystem projectStorageSystem = calculationInfo.getProjectStorageSystem();

		List<TrackedFinding> filteredAddedFindings = filterFindings(findingDelta.getAddedFindings(),
				filterSettings, projectStorageSystem);

		List<TrackedFinding> filteredChangedCodeFindings = filterFindings(findingDelta.getFindingsInChangedCode(),
				filterSettings, projectStorageSystem);

		List<TrackedFinding> filteredDeletedFindings = filterFindings(findingDelta.getRemovedFindings(),
				filterSettings, projectStorageSystem);

		// For example, with 5 added findings of which 2 pass the filter, the result lists 2 added
		// findings but still reports 5 as the added count.
		return new FindingDelta(filteredAddedFindings, filteredChangedCodeFindings, filteredDeletedFindings,
				findingDelta.getNumberOfAddedFindings(), findingDelta.getNumberOfFindingsInChangedCode(),
				findingDelta.getNumberOfRemovedFindings(), findingDelta.getFindingSummary());
	}

	/**
	 * Computes a {@link FindingDelta} for the passed commits without applying
	 * any filtering.
	 */
	public static FindingDelta computeUnfilteredDelta(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			boolean excludeFindingsBeforeStart, FindingsCalculationInfo calculationInfo) throws StorageException {
		// the findings should belong to uniformPath according to the respective
		// findings states of the two commits
		Map<String, TrackedFinding> deletedFindings = getFindings(uniformPath, start, calculationInfo);
		// Keys are compared across the two commits, so a finding present at both must carry the
		// same key in both maps. Both maps must also support removal, because their key sets are
		// pruned below.
		Map<String, TrackedFinding> addedFindings = getFindings(uniformPath, end, calculationInfo);

		// Keys present at both commits; for example, start {a,b,c} and end {b,c,d} give {b,c}.
		Set<String> commonFindings = CollectionUtils.intersectionSet(deletedFindings.keySet(),
				addedFindings.keySet());

		// Must run before the key removal below, because it looks up the common keys in
		// addedFindings, and after removal those lookups would return null. It uses the end-commit
		// versions of the shared findings.
		List<TrackedFinding> changedCodeFindings = getFindingsInChangedCode(start, end, addedFindings, commonFindings,
				calculationInfo);

		// Continuing the example, deleted keeps only {a} and added keeps only {d}. A shared
		// finding that the code change index drops appears in none of the three groups.
		deletedFindings.keySet().removeAll(commonFindings);
		addedFindings.keySet().removeAll(commonFindings);

		// Only added findings are pruned by birth commit; removed and changed-code findings are
		// kept however old they are.
		if (excludeFindingsBeforeStart) {
			filterFindingsCreatedBeforeStart(addedFindings, start);
		}

		// Pools all three groups so that the summary counts every finding of the delta.
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(deletedFindings.values());
		allFindings.addAll(changedCodeFindings);
		allFindings.addAll(addedFindings.values());

		List<FindingsSummaryCategoryInfo> findingSummary = FindingsSummaryCalculator
				.createFindingsSummary(allFindings, false, calculationInfo);

		// The counts are taken after pruning, so they match the list sizes of this unfiltered
		// delta. The summary gets an empty second list.
		return new FindingDelta(addedFindings.values(), changedCodeFindings, deletedFindings.values(),
				addedFindings.size(), changedCodeFindings.size(), deletedFindings.size(),
				new FindingsSummaryInfo(findingSummary, Collections.emptyList()));
	}

	/**
	 * Removes all findings from {@code findings} which have a birth commit
	 * before {@code start}.
	 */
	private static void filterFindingsCreatedBeforeStart(Map<String, TrackedFinding> findings,
			CommitDescriptor start) {
		// Keys are gathered first and removed afterwards, because removing from the key set while
		// iterating over it throws ConcurrentModificationException for the standard map
		// implementations.
		Set<String> findingsToRemove = new HashSet<>();
		for (String finding : findings.keySet()) {
			// Only strictly earlier births are removed: with start at 200, a finding born at 100
			// is dropped, while one born exactly at 200 stays.
			if (findings.get(finding).getBirthCommit().getTimestamp() < start.getTimestamp()) {
				findingsToRemove.add(finding);
			}
		}
		findings.keySet().removeAll(findingsToRemove);
	}

	private static void updateDeathCommits(CommitDescriptor end, List<TrackedFinding> filteredAddedFindings,
			List<TrackedFinding> filteredChangedCodeFindings, List<TrackedFinding> filteredDeletedFindings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(end.getBranchName());
		// Merges the three groups so the head index is opened and updated once for all of them.
		List<TrackedFinding> findingsToUpdate = CollectionUtils.unionList(filteredAddedFindings,
				filteredChangedCodeFindings, filteredDeletedFindings);
		calculationInfo.getProjectStorageSystem().openProjectIndex(TrackedFindingsByIdIndex.class,
						accessBranchHead)
				.updateDeathCommits(findingsToUpdate);
	}

	private static List<TrackedFinding> filterFindings(Collection<TrackedFinding> findings,
			FindingsFilterSettings filterSettings,
			SchemaAwareStorageSystem projectStorageSystem) throws ServiceException, StorageException {
		// Each filter takes the previous filter's output, so the order fixes which findings each
		// filter sees. An invalid assessment name or regex makes the whole call fail.
		List<TrackedFinding> result = FindingFilterUtils
				.filterByCategoryAndGroups(findings, filterSettings);
		result = FindingFilterUtils.filterByAssessment(result, filterSettings);
		result = FindingFilterUtils.filterByRegex(result, filterSettings);
		// The task index is opened afresh on every call, so applyFilter opens it once per list.
		result = FindingFilterUtils.filterTaskRelatedFindings(result,
				projectStorageSystem.openProjectIndex(TaskIndex.class, null), filterSettings);
		return result;
	}

	private static List<TrackedFinding> getFindingsInChangedCode(CommitDescriptor start,
			CommitDescriptor end, Map<String, TrackedFinding> findings, Set<String> findingsKeys,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();
		// The result follows the iteration order of the key set.
		for (String key : findingsKeys) {
			findingsInChangedCode.add(findings.get(key));
		}

		// Read at end's branch and timestamp; start's timestamp and the logger are handed to the
		// index, which decides which of these findings stay.
		CodeChangeIndex codeChangeIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(CodeChangeIndex.class,
						HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));
		return codeChangeIndex.reduceToFindingsInChangedCode(findingsInChangedCode,
				start.getTimestamp(), calculationInfo.getLogger());
	}

	/**
	 * Reads the findings state at the commit's own branch and timestamp.
	 */
	private static Map<String, TrackedFinding> getFindings(String uniformPath,
			CommitDescriptor commit, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		return FindingsServiceUtils
				.getFindingsAtCommit(
						uniformPath, getTrackedFindingsHistoryAccessOption(commit), calculationInfo);
	}

	private static HistoryAccessOption getTrackedFindingsHistoryAccessOption(
			CommitDescriptor commit) {
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	private static Map<String, TrackedFinding> getFindingsWithUpdatedDeathTimestamp(
			List<TrackedFinding> filteredFindings, CommitDescriptor end,
			FindingsCalculationInfo calculationInfo)
			throws StorageException {
		TrackedFindingsByIdIndex headIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class,
						HistoryAccessOption.readHead(end.getBranchName()));

		List<String> allIds = CollectionUtils.map(filteredFindings, TrackedFinding::getId);
		Map<String, TrackedFinding> updatedFindingsMap = new HashMap<>();
		List<TrackedFinding> updatedFindings = headIndex.getValues(allIds);
		for (int i = 0; i < updatedFindings.size(); i++) {
			if (updatedFindings.get(i) != null) {
				TrackedFinding trackedFinding = filteredFindings.get(i);
				trackedFinding.setDeathCommit(updatedFindings.get(i).getDeathCommit());
				updatedFindingsMap.put(trackedFinding.getId(), trackedFinding);
			}
		}
		return updatedFindingsMap;
	}

}
