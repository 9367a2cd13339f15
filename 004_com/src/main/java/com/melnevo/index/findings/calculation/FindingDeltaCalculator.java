package com.melnevo.index.findings.calculation;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** A calculator for finding deltas. */
public class FindingDeltaCalculator {

	/**
	 * Calculates the unfiltered finding delta between the start and end commit. Unless only the numeric delta is
	 * requested, also creates the findings summary and updates the death commits of the affected findings.
	 */
	public static FindingDelta computeUnfilteredDelta(String uniformPath, CommitDescriptor start,
			CommitDescriptor end, boolean excludeFindingsBeforeStart, FindingsCalculationInfo calculationInfo,
			boolean numericDeltaOnly) throws StorageException {
		Map<String, TrackedFinding> deletedFindings = getFindings(uniformPath, start, calculationInfo);
		Map<String, TrackedFinding> addedFindings = getFindings(uniformPath, end, calculationInfo);
		// Findings present at both commits; they are neither added nor removed, only candidates
		// for findings in changed code.
		Set<String> commonFindings = CollectionUtils.intersectionSet(deletedFindings.keySet(), addedFindings.keySet());

		List<TrackedFinding> changedCodeFindings = getFindingsInChangedCode(start, end, addedFindings, commonFindings,
				calculationInfo);

		// Removal must come after getFindingsInChangedCode, which still needs the common keys in
		// addedFindings; afterwards deletedFindings holds only findings gone at end and
		// addedFindings only new ones.
		deletedFindings.keySet().removeAll(commonFindings);
		addedFindings.keySet().removeAll(commonFindings);

		if (excludeFindingsBeforeStart) {
			// Runs after the common keys are removed, so only newly added findings are dropped by
			// birth time; removed and changed-code findings are kept regardless.
			filterFindingsCreatedBeforeStart(addedFindings, start);
		}

		// The summary covers removed, changed-code and added findings together, in that order.
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(deletedFindings.values());
		allFindings.addAll(changedCodeFindings);
		allFindings.addAll(addedFindings.values());

		List<FindingsSummaryCategoryInfo> findingSummary = null;
		if (!numericDeltaOnly) {
			findingSummary = FindingsSummaryCalculator.createFindingsSummary(allFindings, false, calculationInfo);
			// Reads the findings at the branch head of end, not at end itself, so findings from
			// the delta that are gone by then get their death commits written to the index.
			updateDeathCommits(end, addedFindings.values(), changedCodeFindings,
					FindingsServiceUtils.getFindingsAtCommit(uniformPath,
							HistoryAccessOption.readHead(end.getBranchName()), calculationInfo).keySet(),
					calculationInfo);
		}
		// The counts are taken here from the unfiltered collections and survive later filtering
		// unchanged.
		return new FindingDelta(addedFindings.values(), changedCodeFindings, deletedFindings.values(),
				addedFindings.size(), changedCodeFindings.size(), deletedFindings.size(), findingSummary);
	}

	/*
	 * ***********************************************************************************************
	 * Filter
	 * ***********************************************************************************************
	 */

	/**
	 * Calculates the finding delta with the given filter settings.
	 */
	public static FindingDelta computeDeltaAndApplyFindingsFilterSettings(String uniformPath,
			CommitDescriptor start, CommitDescriptor end, FindingsFilterSettings filterSettings,
			boolean excludeFindingsBeforeStart, boolean numericDeltaOnly, FindingsCalculationInfo calculationInfo)
			throws ServiceException, StorageException {

		FindingDelta findingDelta = computeUnfilteredDelta(uniformPath, start, end, excludeFindingsBeforeStart,
				calculationInfo, numericDeltaOnly);

		// Filtering replaces the finding lists but keeps the unfiltered counts and summary of the
		// unfiltered delta.
		FindingDelta filteredFindingDelta = applyFilter(findingDelta, filterSettings, calculationInfo);
		if (numericDeltaOnly) {
			// The numbers here are recomputed from the filtered lists, so they differ from the
			// unfiltered counts returned otherwise.
			return getNumericDeltaOnly(filteredFindingDelta);
		}
		return filteredFindingDelta;
	}

	/**
	 * Creates a {@link FindingDelta} object containing only numeric finding delta fields.
	 * <p>
	 * Importantly note that the returned {@link FindingDelta} does not contain any list of {@link TrackedFinding}
	 * objects.
	 *
	 * @param filteredFindingDelta A {@link FindingDelta} object.
	 */
	public static FindingDelta getNumericDeltaOnly(FindingDelta filteredFindingDelta) {
		// The summary is null, so callers of a numeric-only delta must not expect one.
		return new FindingDelta(CollectionUtils.emptyList(), CollectionUtils.emptyList(), CollectionUtils.emptyList(),
				filteredFindingDelta.getAddedFindings().size(),
				filteredFindingDelta.getFindingsInChangedCode().size(),
				filteredFindingDelta.getRemovedFindings().size(), null);
	}

	/**
	 * Creates finding delta from the given input object and the given set of {@link FindingsFilterSettings}.
	 */
	public static FindingDelta applyFilter(FindingDelta findingDelta, FindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo) throws ServiceException, StorageException {

		SchemaAwareStorageSystem projectStorageSystem = calculationInfo.getProjectStorageSystem();
		List<TrackedFinding> filteredAddedFindings = filterFindings(findingDelta.getAddedFindings(), filterSettings,
				projectStorageSystem);
		List<TrackedFinding> filteredChangedCodeFindings = filterFindings(findingDelta.getFindingsInChangedCode(),
				filterSettings, projectStorageSystem);
		List<TrackedFinding> filteredDeletedFindings = filterFindings(findingDelta.getRemovedFindings(), filterSettings,
				projectStorageSystem);

		// Only the lists are filtered; counts and summary still describe the unfiltered delta, so
		// they can exceed the list sizes.
		return new FindingDelta(filteredAddedFindings, filteredChangedCodeFindings, filteredDeletedFindings,
				findingDelta.getNumberOfAddedFindings(), findingDelta.getNumberOfFindingsInChangedCode(),
				findingDelta.getNumberOfRemovedFindings(), findingDelta.getFindingSummary());
	}

	/*
	 * ***********************************************************************************************
	 * Helpers
	 * ***********************************************************************************************
	 */

	/**
	 * Filters out {@link TrackedFinding}s from the given map, having a timestamp older than the timestamp of the
	 * {@link CommitDescriptor} start.
	 */
	private static void filterFindingsCreatedBeforeStart(Map<String, TrackedFinding> findings,
			CommitDescriptor start) {
		Set<String> findingsToRemove = new HashSet<>();
		for (String finding : findings.keySet()) {
			// Strict comparison: a finding born exactly at the start timestamp is kept.
			if (findings.get(finding).getBirthCommit().getTimestamp() < start.getTimestamp()) {
				findingsToRemove.add(finding);
			}
		}
		// Keys are collected first and removed afterwards, because removing from the key set while
		// iterating over it would throw a ConcurrentModificationException.
		findings.keySet().removeAll(findingsToRemove);
	}

	/**
	 * Updates the death commits of those TrackedFindings in filteredAddedFindings and filteredChangedCodeFindings
	 * that are no longer present at the head of the end commit's branch.
	 */
	private static void updateDeathCommits(CommitDescriptor end, Collection<TrackedFinding> filteredAddedFindings,
			Collection<TrackedFinding> filteredChangedCodeFindings, Set<String> headFindings,
			FindingsCalculationInfo calculationInfo) throws StorageException {

		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(end.getBranchName());

		List<TrackedFinding> findingsToUpdate = CollectionUtils.unionList(filteredAddedFindings,
				filteredChangedCodeFindings);

		// Only findings missing at the branch head have died; all others keep their death commit
		// untouched.
		findingsToUpdate = CollectionUtils.filter(findingsToUpdate, finding -> !headFindings.contains(finding.getId()));

		TrackedFindingsByIdIndex trackedFindingsByIdIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead);
		trackedFindingsByIdIndex.updateDeathCommits(findingsToUpdate);
	}

	/** Filters the given findings using the given filter settings. */
	private static List<TrackedFinding> filterFindings(Collection<TrackedFinding> findings,
			FindingsFilterSettings filterSettings, SchemaAwareStorageSystem projectStorageSystem)
			throws ServiceException, StorageException {
		// Each step narrows the result of the previous one, so a finding is kept only if it passes
		// every filter.
		List<TrackedFinding> result = FindingFilterUtils.filterByCategoryAndGroups(findings, filterSettings);
		result = FindingFilterUtils.filterByAssessment(result, filterSettings);
		result = FindingFilterUtils.filterByRegex(result, filterSettings);
		result = FindingFilterUtils.filterTaskRelatedFindings(result,
				projectStorageSystem.openProjectIndex(TaskIndex.class, null), filterSettings);
		return result;
	}

	/**
	 * Retrieves the findings with the given keys from the given map and reduces them to those located in code that
	 * changed since the start commit.
	 */
	private static List<TrackedFinding> getFindingsInChangedCode(CommitDescriptor start, CommitDescriptor end,
			Map<String, TrackedFinding> findings, Set<String> findingsKeys, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();
		for (String key : findingsKeys) {
			// Every key is expected to exist in the map; a missing key would add null to the list.
			findingsInChangedCode.add(findings.get(key));
		}

		// The code change index is read at the end commit, and changes are taken from the start
		// timestamp onward.
		CodeChangeIndex codeChangeIndex = calculationInfo.getProjectStorageSystem().openProjectIndex(CodeChangeIndex.class, HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));
		return codeChangeIndex.reduceToFindingsInChangedCode(findingsInChangedCode, start.getTimestamp(), calculationInfo.getLogger());
	}

	/** Convenience method to access {@link FindingsServiceUtils#getFindingsAtCommit}. */
	private static Map<String, TrackedFinding> getFindings(String uniformPath, CommitDescriptor commit,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		return FindingsServiceUtils.getFindingsAtCommit(uniformPath, getTrackedFindingsHistoryAccessOption(commit),
				calculationInfo);
	}

	private static HistoryAccessOption getTrackedFindingsHistoryAccessOption(CommitDescriptor commit) {
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}
}
