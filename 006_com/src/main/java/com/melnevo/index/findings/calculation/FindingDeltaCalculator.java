package com.melnevo.index.findings.calculation;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Computes deltas between the findings of two {@link CommitDescriptor}s.
 */
public class FindingDeltaCalculator {

	/**
	 * Computes deltas between the findings of two commits. This is a thin wrapper around
	 * {@link #computeUnfilteredDelta(String, CommitDescriptor, CommitDescriptor, FindingsCalculationInfo, boolean, boolean, Set)},
	 * which is additionally able to deal with deltas for spec item findings. If spec item deltas should be computed all
	 * spec item findings should be supplied in spec item branches.
	 */
	public static FindingDelta computeUnfilteredDelta(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			FindingsCalculationInfo calculationInfo, boolean returnNumericCountsOnly) throws StorageException {
		// Spec item handling is switched off here, so the empty branch set is never read.
		return computeUnfilteredDelta(uniformPath, start, end, calculationInfo, returnNumericCountsOnly, false,
				CollectionUtils.emptySet());

	}

	/**
	 * Computes deltas between the findings of two commits.
	 * <p>
	 * Findings found at the second commit for the first time are considered to be added. Findings that have disappeared
	 * between the two commits are considered to be deleted. Findings found in code that has changed between the two
	 * commits are considered to be present in changed code.
	 */
	public static FindingDelta computeUnfilteredDelta(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			FindingsCalculationInfo calculationInfo, boolean returnNumericCountsOnly, boolean isSpecItemFindingsOnly,
			Set<String> possibleSpecItemBranches) throws StorageException {
		Map<String, TrackedFinding> startFindings = getFindings(uniformPath, start, calculationInfo,
				isSpecItemFindingsOnly, possibleSpecItemBranches);
		Map<String, TrackedFinding> endFindings = getFindings(uniformPath, end, calculationInfo, isSpecItemFindingsOnly,
				possibleSpecItemBranches);
		// Findings present at both commits are neither added nor deleted; only these can count as
		// being in changed code.
		Set<String> commonFindingIDs = CollectionUtils.intersectionSet(startFindings.keySet(), endFindings.keySet());

		// remove all findings that haven't changed
		Map<String, TrackedFinding> addedFindings = CollectionUtils.copyWithEntriesRemoved(endFindings,
				commonFindingIDs);
		// Deleted findings come from the start commit's map, so they describe each finding as it
		// was before it vanished.
		Map<String, TrackedFinding> deletedFindings = CollectionUtils.copyWithEntriesRemoved(startFindings,
				commonFindingIDs);

		// The changed-code check is given the end commit's versions of the common findings, so
		// their locations are the current ones.
		List<TrackedFinding> findingsInChangedCodeOrSpecItems = getFindingsInChangedCodeOrSpecItems(start, end,
				calculationInfo, isSpecItemFindingsOnly, possibleSpecItemBranches, endFindings, commonFindingIDs);

		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(addedFindings.values());
		allFindings.addAll(deletedFindings.values());
		allFindings.addAll(findingsInChangedCodeOrSpecItems);
		// The summary stays null when only counts are requested; callers of the numeric form must
		// not rely on it.
		FindingsSummaryInfo findingSummary = null;
		if (!returnNumericCountsOnly) {
			// The summary covers added, deleted and changed-code findings together. A finding is
			// in at most one of these groups, because the common IDs were removed from the first
			// two.
			findingSummary = FindingsSummaryCalculator.createFindingsSummary(allFindings, false, calculationInfo);

			// update death time
			updateDeathCommits(end, addedFindings.values(), findingsInChangedCodeOrSpecItems,
					FindingsServiceUtils.getFindingsAtCommit(uniformPath, HistoryAccessOption.readHead(end.getBranchName()), calculationInfo)
							.keySet(),
					calculationInfo);
		}
		// The death commits are updated before the delta is returned and only on the full path.
		// With returnNumericCountsOnly set, the tracked findings index is not written at all.
		return FindingDelta.create(addedFindings.values(), findingsInChangedCodeOrSpecItems, deletedFindings.values(),
				findingSummary);
	}

	/**
	 * Computes finding deltas between the findings of two commits and applies the given filter settings.
	 */
	public static FindingDelta computeDeltaAndApplyFindingsFilterSettings(String uniformPath, CommitDescriptor start,
			CommitDescriptor end, BasicFindingsFilterSettings filterSettings, boolean isNumericDeltaOnly,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		// The delta is computed unfiltered and then filtered. In numeric mode the summary is
		// already null, so only the filtered list sizes survive.
		FindingDelta findingDelta = computeUnfilteredDelta(uniformPath, start, end, calculationInfo, isNumericDeltaOnly);
		FindingDelta filteredFindingDelta = applyFilter(findingDelta, filterSettings, calculationInfo);
		if (isNumericDeltaOnly) {
			// The counts are taken after filtering, so they match what the filter settings let
			// through and not the raw delta.
			return getNumericDeltaOnly(filteredFindingDelta);
		}
		return filteredFindingDelta;
	}

	/**
	 * Returns a delta of {@link FindingDelta} with only the numeric information (i.e. added, changed and deleted number
	 * of findings).
	 */
	public static FindingDelta getNumericDeltaOnly(FindingDelta filteredFindingDelta) {
		// Only the list sizes are kept. For example, 3 added, 5 in changed code and 2 deleted
		// gives a delta holding just 3, 5 and 2.
		return FindingDelta.createNumericOnly(filteredFindingDelta.getAddedFindings().size(),
				filteredFindingDelta.getFindingsInChangedCode().size(),
				filteredFindingDelta.getRemovedFindings().size());
	}

	/**
	 * Applies all filter options to a given {@link FindingDelta} and returns the filtered {@link FindingDelta}. Note
	 * that the {@link FindingsSummaryInfo} of the given {@link FindingDelta} is copied without changes.
	 */
	public static FindingDelta applyFilter(FindingDelta findingDelta, BasicFindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		// All three lists are filtered with the category filter enabled, so the added, changed and
		// deleted groups stay comparable.
		ProjectStorageSystem projectStorageSystem = calculationInfo.getProjectStorageSystem();

		List<TrackedFinding> filteredAddedFindings = filterFindings(findingDelta.getAddedFindings(), filterSettings,
				projectStorageSystem, true);
		List<TrackedFinding> filteredChangedCodeFindings = filterFindings(findingDelta.getFindingsInChangedCode(),
				filterSettings, projectStorageSystem, true);
		List<TrackedFinding> filteredDeletedFindings = filterFindings(findingDelta.getRemovedFindings(), filterSettings,
				projectStorageSystem, true);
		return FindingDelta.create(filteredAddedFindings, filteredChangedCodeFindings, filteredDeletedFindings,
				findingDelta.getFindingSummary());
	}

	/**
	 * Updates the death commits of the added findings and the findings in changed code that are not present at the
	 * head of the end commit's branch.
	 */
	private static void updateDeathCommits(CommitDescriptor end,
			Collection<TrackedFinding> filteredAddedFindings, Collection<TrackedFinding> filteredChangedCodeFindings,
			Set<String> headFindings, FindingsCalculationInfo calculationInfo) throws StorageException {
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(end.getBranchName());
		// Findings that are still present at the branch head are dropped, so death commits are
		// written only for findings no longer alive there.
		List<TrackedFinding> findingsToUpdate = CollectionUtils.unionList(filteredAddedFindings, filteredChangedCodeFindings);
		findingsToUpdate = CollectionUtils.filter(findingsToUpdate, finding -> !headFindings.contains(finding.getId()));

		// The index is opened at the branch head and not at the end timestamp, so the update
		// applies to the current branch state.
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead);
		trackedFindingsByIdIndex.updateDeathCommits(findingsToUpdate);
	}

	/**
	 * Filter the findings by type-group-prefixes, assessment, included and excluded paths, regex, guideline and task
	 * relation.
	 */
	public static List<TrackedFinding> filterFindings(List<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings, ProjectStorageSystem projectStorageSystem,
			boolean applyCategoryFilter) throws StorageException {
		// Each step narrows the list returned by the previous one. An empty input stays empty, and
		// the order only changes which filter removes a finding first.
		List<TrackedFinding> filteredFindings = findings;
		// Category and guideline filtering are both skipped when applyCategoryFilter is false. All
		// other filters always run.
		if (applyCategoryFilter) {
			filteredFindings = FindingFilterUtils.filterByCategoriesGroupsTypes(filteredFindings, filterSettings);
		}
		filteredFindings = FindingFilterUtils.filterByAssessment(filteredFindings, filterSettings);
		filteredFindings = FindingFilterUtils.filterByIncludedAndExcludedPaths(filteredFindings, filterSettings);
		filteredFindings = FindingFilterUtils.filterByRegex(filteredFindings, filterSettings,
				projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null).getFindingTypeDescriptions());
		if (applyCategoryFilter) {
			filteredFindings = FindingFilterUtils.filterByGuideline(filteredFindings, filterSettings);
		}
		filteredFindings = FindingFilterUtils.filterTaskRelatedFindings(filteredFindings,
				projectStorageSystem.openProjectIndex(TaskIndex.class, null), filterSettings);
		return filteredFindings;
	}

	private static List<TrackedFinding> getFindingsInChangedCodeOrSpecItems(CommitDescriptor start,
			CommitDescriptor end, FindingsCalculationInfo calculationInfo, boolean isSpecItemFindingsOnly,
			Set<String> possibleSpecItemBranches, Map<String, TrackedFinding> findings, Set<String> commonFindingIDs)
			throws StorageException {
		// Every ID here is a key of the given map, because the IDs come from the intersection with
		// its key set.
		List<TrackedFinding> commonFindings = commonFindingIDs.stream().map(findings::get).toList();
		if (isSpecItemFindingsOnly) {
			return getFindingsInChangedSpecItems(start.getTimestamp(), end.getTimestamp(), commonFindings,
					calculationInfo, possibleSpecItemBranches);
		}
		return getFindingsInChangedCode(start, end, commonFindings, calculationInfo);

	}

	private static List<TrackedFinding> getFindingsInChangedCode(CommitDescriptor start, CommitDescriptor end,
			List<TrackedFinding> commonFindings, FindingsCalculationInfo calculationInfo) throws StorageException {
		CodeChangeIndex codeChangeIndex = calculationInfo.getProjectStorageSystem().openProjectIndex(
				CodeChangeIndex.class,
				HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));
		return codeChangeIndex.reduceToFindingsInChangedCode(commonFindings, start.getTimestamp());
	}

	private static List<TrackedFinding> getFindingsInChangedSpecItems(long startTimestamp, long endTimestamp,
			List<TrackedFinding> commonFindings, FindingsCalculationInfo calculationInfo,
			Set<String> possibleSpecItemBranches) throws StorageException {
		Map<String, TokenElementChurnInfo> uniformPathToSpecItemChurnMapping = FindingsServiceUtils
				.getSpecItemChurn(possibleSpecItemBranches, calculationInfo.getProjectStorageSystem(), startTimestamp, endTimestamp);
		EnumSet<ERepositoryChangeType> specItemChangeTypes = EnumSet.of(ERepositoryChangeType.EDIT,
				ERepositoryChangeType.MOVE, ERepositoryChangeType.ORIGIN_CHANGE);
		List<TrackedFinding> findingsInChangedSpecItems = new ArrayList<>();
		for (TrackedFinding finding : commonFindings) {
			TokenElementChurnInfo specItemChurn = uniformPathToSpecItemChurnMapping
					.get(finding.getLocation().getUniformPath());
			if (specItemChurn != null && specItemChangeTypes.contains(specItemChurn.getChangeType())) {
				findingsInChangedSpecItems.add(finding);
			}
		}
		return findingsInChangedSpecItems;
	}

	private static Map<String, TrackedFinding> getFindings(String uniformPath, CommitDescriptor start,
			FindingsCalculationInfo calculationInfo,
			boolean isSpecItemFindingsOnly, Set<String> possibleSpecItemBranches) throws StorageException {
		if (isSpecItemFindingsOnly) {
			// Spec item findings are read by timestamp across the given branches, so the commit's
			// branch name is not used here.
			return FindingsServiceUtils.getSpecItemFindings(uniformPath,
					calculationInfo.getProjectStorageSystem(), start.getTimestamp(), possibleSpecItemBranches);
		}
		return FindingsServiceUtils.getFindingsAtCommit(uniformPath, getTrackedFindingsHistoryAccessOption(start),
				calculationInfo);
	}

	private static HistoryAccessOption getTrackedFindingsHistoryAccessOption(CommitDescriptor commit) {
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}
}
