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

/**
 * Helper class used to calculate a finding delta.
 */
public class FindingDeltaCalculator {

	/**
	 * Calculates the findings difference between the two commits for the given
	 * path, without applying a filter to the delta.
	 *
	 * @param uniformPath
	 *            for which path
	 * @param start
	 *            The older commit descriptor.
	 * @param end
	 *            The newer commit descriptor.
	 * @param excludeFindingsBeforeStart
	 *            if "true", the delta will not include findings created before
	 *            the start commit.
	 * @param calculationInfo
	 *            class containing information needed to access and create
	 *            indices.
	 * @param numericDeltaOnly
	 *            if "true" only the size of the delta will be returned.
	 * @return the finding delta
	 * @throws StorageException
	 *             if the indices cannot be read
	 */
	public static FindingDelta computeUnfilteredDelta(String uniformPath, CommitDescriptor start,
			CommitDescriptor end, boolean excludeFindingsBeforeStart, FindingsCalculationInfo calculationInfo,
			boolean numericDeltaOnly) throws StorageException {
		// Holds every finding at the start commit at first; once the shared keys are removed
		// below, only findings gone by the end commit remain.
		Map<String, TrackedFinding> deletedFindings = getFindings(uniformPath, start, calculationInfo);
		Map<String, TrackedFinding> addedFindings = getFindings(uniformPath, end, calculationInfo);

		// Must be computed before the shared keys are removed from either map, since both removals
		// rely on this set.
		Set<String> findingsInChangedCodeKeys = CollectionUtils.intersectionSet(deletedFindings.keySet(),
				addedFindings.keySet()); // findings present at both commits
		// Reads the end-commit instances from addedFindings, so it has to run before those keys
		// are removed from that map.
		List<TrackedFinding> changedCodeFindings = getFindingsInChangedCode(start, end, addedFindings, findingsInChangedCodeKeys,
				calculationInfo);
		deletedFindings.keySet().removeAll(findingsInChangedCodeKeys);
		addedFindings.keySet().removeAll(findingsInChangedCodeKeys);
		// Runs after the shared keys are removed, so only added findings are dropped; findings
		// present at both commits are not affected.
		if (excludeFindingsBeforeStart) {
			filterFindingsCreatedBeforeStart(addedFindings, start);
		}
		List<TrackedFinding> allFindings = new ArrayList<TrackedFinding>();
		allFindings.addAll(deletedFindings.values());
		allFindings.addAll(changedCodeFindings);
		allFindings.addAll(addedFindings.values());
		List<FindingsSummaryCategoryInfo> findingSummary = null;

		// A numeric-only request skips both the summary and the death-commit write.
		if (!numericDeltaOnly) {
			findingSummary = FindingsSummaryCalculator.createFindingsSummary(allFindings, /* no contributor summary */ false,
					calculationInfo);
	 		// This writes to the index as a side effect of a read. It uses the added and changed
	 		// findings before any filter is applied.
	 		updateDeathCommits(end, addedFindings.values(), changedCodeFindings,
					FindingsServiceUtils.getFindingsAtCommit(uniformPath,
							HistoryAccessOption.readHead(end.getBranchName()), calculationInfo).keySet(),
					calculationInfo);
		}
		// The counts are the sizes of the unfiltered maps and lists. applyFilter keeps these
		// counts even when it shortens the lists.
		return new FindingDelta(addedFindings.values(), changedCodeFindings, deletedFindings.values(), addedFindings.size(),
				changedCodeFindings.size(), deletedFindings.size(), findingSummary);
	}

	/** Calculates the filtered findings delta or the numeric delta sizes only. */
	public static FindingDelta computeDeltaAndApplyFindingsFilterSettings(String uniformPath,
			CommitDescriptor start, CommitDescriptor end, FindingsFilterSettings filterSettings,
			boolean excludeFindingsBeforeStart, boolean numericDeltaOnly, FindingsCalculationInfo calculationInfo)
					throws ServiceException, StorageException {
		FindingDelta findingDelta = computeUnfilteredDelta(uniformPath, start, end, excludeFindingsBeforeStart,
				calculationInfo, numericDeltaOnly);
		FindingDelta filteredFindingDelta = applyFilter(findingDelta, filterSettings, calculationInfo);
		// The filter is applied first so the numeric result counts only findings that pass it.
		if (numericDeltaOnly) {
			return getNumericDeltaOnly(filteredFindingDelta);
		} else {
			return filteredFindingDelta;
		}
	}

	/**
	 * Returns only the numeric finding delta, taken from the sizes of the
	 * given delta's finding lists.
	 */
	public static FindingDelta getNumericDeltaOnly(FindingDelta filteredFindingDelta) {
		// The counts come from the list sizes, not the stored numbers, so they reflect filtering.
		// For example, 5 added findings of which 2 pass the filter give 2 here, while applyFilter
		// alone would still report 5.
		return new FindingDelta(CollectionUtils.emptyList(), CollectionUtils.emptyList(), CollectionUtils.emptyList(),
				filteredFindingDelta.getAddedFindings().size(), filteredFindingDelta.getFindingsInChangedCode().size(),
				filteredFindingDelta.getRemovedFindings().size(), null);
	}

	/**
	 * Applies all filter settings to the given finding delta. This includes
	 * category inclusion/exclusion, category groupings, assessments, regex
	 * filters and task related findings.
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
		// The counts and the summary are passed through unchanged, so they still describe the
		// unfiltered delta.
		return new FindingDelta(filteredAddedFindings, filteredChangedCodeFindings, filteredDeletedFindings,
				findingDelta.getNumberOfAddedFindings(), findingDelta.getNumberOfFindingsInChangedCode(),
				findingDelta.getNumberOfRemovedFindings(), findingDelta.getFindingSummary());
	}

	/**
	 * Updates the death commit info for the given findings with the head
	 * commit.
	 */
	private static void updateDeathCommits(CommitDescriptor end, Collection<TrackedFinding> filteredAddedFindings,
			Collection<TrackedFinding> filteredChangedCodeFindings, Set<String> headFindings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(end.getBranchName());
		List<TrackedFinding> findingsToUpdate = CollectionUtils.unionList(filteredAddedFindings,
				filteredChangedCodeFindings);
		// Only findings that are no longer present at the branch head get a death commit.
		findingsToUpdate = CollectionUtils.filter(findingsToUpdate, finding -> !headFindings.contains(finding.getId()));

		calculationInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead)
				.updateDeathCommits(findingsToUpdate);
	}

	/** Filters the given findings using the given filter settings. */
	private static List<TrackedFinding> filterFindings(Collection<TrackedFinding> findings,
			FindingsFilterSettings filterSettings, SchemaAwareStorageSystem projectStorageSystem)
			throws ServiceException, StorageException {
		List<TrackedFinding> result = FindingFilterUtils.filterByCategoryAndGroups(findings, filterSettings);
		result = FindingFilterUtils.filterByAssessment(result, filterSettings);
		result = FindingFilterUtils.filterByRegex(result, filterSettings);
		// The task index is opened with a null history access option.
		result = FindingFilterUtils.filterTaskRelatedFindings(result,
				projectStorageSystem.openProjectIndex(TaskIndex.class, null), filterSettings);

		return result;
	}

	/**
	 * Returns only those findings where the underlying element also has line
	 * changes. Only these findings are new instances of a finding that is
	 * already live at the start commit.
	 */
	private static List<TrackedFinding> getFindingsInChangedCode(CommitDescriptor start, CommitDescriptor end,
			Map<String, TrackedFinding> findings, Set<String> findingsKeys, FindingsCalculationInfo calculationInfo)
					throws StorageException {
		List<TrackedFinding> findingsInChangedCode = new ArrayList<TrackedFinding>();
		// Every key must exist in the map; a missing key would add null to the list.
		for (String key : findingsKeys) {
			findingsInChangedCode.add(findings.get(key));
		}
		CodeChangeIndex codeChangeIndex = calculationInfo.getProjectStorageSystem().openProjectIndex(CodeChangeIndex.class,
						HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));
		return codeChangeIndex.reduceToFindingsInChangedCode(findingsInChangedCode, start.getTimestamp());
	}

	/**
	 * Creates the tracked findings state at the given commit. Project storage
	 * system and root storage provider are needed to open the needed indices.
	 */
	private static Map<String, TrackedFinding> getFindings(String uniformPath, CommitDescriptor commit,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		return FindingsServiceUtils.getFindingsAtCommit(uniformPath, getTrackedFindingsHistoryAccessOption(commit),
				calculationInfo);
	}

	/** Excludes all findings created before the start timestamp. */
	private static void filterFindingsCreatedBeforeStart(Map<String, TrackedFinding> findings,
			CommitDescriptor start) {
		// Keys are collected first and removed afterwards, because removing while iterating the
		// key set would throw ConcurrentModificationException.
		Set<String> findingsToRemove = new HashSet<String>();
		for (String finding : findings.keySet()) {
			// The comparison is strict, so a finding born exactly at the start timestamp is kept.
			if (findings.get(finding).getBirthCommit().getTimestamp() < start.getTimestamp()) {
				findingsToRemove.add(finding);
			}
		}
		findings.keySet().removeAll(findingsToRemove);
	}

	/** Returns the history access option for the given commit. */
	private static HistoryAccessOption getTrackedFindingsHistoryAccessOption(CommitDescriptor commit) {
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}
}
