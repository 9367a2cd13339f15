/*
 * Computes the finding churn a merge request would bring by comparing what the source and the
 * target each changed since their merge base. calculate() first takes two unfiltered deltas, merge
 * base to source and merge base to target. It then keeps only the source-side additions and
 * removals that the target has not already made. Findings in changed code and added findings are
 * cleaned of blacklisted entries read at both commits. The result is packed into a FindingDelta
 * with an added-findings summary and filtered last.
 */
package com.melnevo.index.merge_request;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Given the source and target commit of a merge request, this calculates all findings churn for the merge request
 */
public class MergeRequestFindingChurnCalculator {

	/**
	 * Inputs for a single calculate() run; each instance is built inside getFindingDeltaForMerge
	 * and discarded after one use.
	 */
	private final CommitDescriptor source;
	private final CommitDescriptor target;
	private final FindingsFilterSettings filterSettings;
	private final FindingsCalculationInfo calculationInfo;
	private final MergeBaseInfo mergeParentInfo;

	private MergeRequestFindingChurnCalculator(CommitDescriptor source, CommitDescriptor target,
			FindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo,
			MergeBaseInfo mergeParentInfo) {
		this.source = source;
		this.target = target;
		this.filterSettings = filterSettings;
		this.calculationInfo = calculationInfo;
		this.mergeParentInfo = mergeParentInfo;
	}

	/**
	 * Computes the filtered finding delta of merging the source into the target. Added and removed findings are those
	 * introduced by the source relative to the merge base and not also added or removed in the target. Findings in
	 * changed code are those in code changed by the source that still exist in the target. Blacklisted findings are
	 * excluded.
	 */
	public static FindingDelta getFindingDeltaForMerge(CommitDescriptor source, CommitDescriptor target,
			FindingsFilterSettings filterSettings, FindingsCalculationInfo calculationContext,
			MergeBaseInfo mergeBaseInfo) throws StorageException, ServiceException {
		return new MergeRequestFindingChurnCalculator(source, target, filterSettings, calculationContext,
				mergeBaseInfo).calculate();
	}

	private FindingDelta calculate() throws StorageException, ServiceException {
		// Both deltas are unfiltered so that the filter settings are applied only once, in the
		// final applyFilter call.
		FindingDelta sourceDelta = FindingDeltaCalculator
				.computeUnfilteredDelta("", mergeParentInfo.mergeBase, source, false, calculationInfo);
		FindingDelta targetDelta = FindingDeltaCalculator
				.computeUnfilteredDelta("", mergeParentInfo.mergeBase, target, false, calculationInfo);

		// Holds the ids of every finding present at the target's timestamp; a changed-code finding
		// is kept only if its id is in this set.
		Set<String> findingIdsInTarget = toFindingIds(FindingsServiceUtils
				.getFindingsAtCommit("", HistoryAccessOption.readTimestamp(target.getBranchName(), target.getTimestamp()),
						calculationInfo).values());
		// Computed once because both the added and the removed calculation exclude findings the
		// target already removed.
		Set<String> removedFindingIdsInTarget = toFindingIds(targetDelta.getRemovedFindings());

		// Example: source adds A and B, target independently adds B and removes C; A is kept, B is
		// dropped as already in the target.
		List<TrackedFinding> addedFindings = calculateAddedFindings(
				sourceDelta.getAddedFindings(),
				toFindingIds(targetDelta.getAddedFindings()),
				removedFindingIdsInTarget
		);
		List<TrackedFinding> removedFindings = calculateRemovedFindings(
				sourceDelta.getRemovedFindings(),
				removedFindingIdsInTarget
		);
		// The set of ids present in the target is passed here, not the removed-in-target set.
		List<TrackedFinding> changedCodeFindings = calculateFindingsInChangedCode(mergeParentInfo, findingIdsInTarget);

		// Removed findings are not checked against the blacklist; only added and changed-code
		// findings are.
		removeBlacklistedFindings(addedFindings, changedCodeFindings);

		// The summary covers added findings only and is built after blacklist removal, so ignored
		// findings do not appear in it.
		List<FindingsSummaryCategoryInfo> summary = FindingsSummaryCalculator
				.createFindingsSummary(addedFindings, false, calculationInfo);

		// The counts are the list sizes before filtering; applyFilter then decides what is
		// returned.
		FindingDelta findingDelta = new FindingDelta(addedFindings, changedCodeFindings, removedFindings, addedFindings.size(),
				changedCodeFindings.size(), removedFindings.size(), new FindingsSummaryInfo(summary, Collections.emptyList()));
		return FindingDeltaCalculator.applyFilter(findingDelta, filterSettings, calculationInfo);
	}

	private static Set<String> toFindingIds(Collection<TrackedFinding> findings) {
		// Collecting into a HashSet collapses duplicate ids, so membership tests cost constant
		// time.
		return new HashSet<>(CollectionUtils.map(findings, TrackedFinding::getId));
	}

	private void removeBlacklistedFindings(List<TrackedFinding> addedFindings,
			List<TrackedFinding> changedCodeFindings) {
		// Ids from both lists are merged so each commit's blacklist is queried once, with no
		// duplicates.
		Set<String> findingIds = new HashSet<>(CollectionUtils.map(addedFindings, TrackedFinding::getId));
		findingIds.addAll(CollectionUtils.map(changedCodeFindings, TrackedFinding::getId));
		List<String> findingIdList = new ArrayList<>(findingIds);

		// A finding blacklisted at either the source or the target commit is dropped.
		Set<String> idsOfBlacklistedFindings = new HashSet<>(getBlacklistedFindingIds(source, findingIdList));
		idsOfBlacklistedFindings.addAll(getBlacklistedFindingIds(target, findingIdList));

		addedFindings.removeIf(finding -> idsOfBlacklistedFindings.contains(finding.getId()));
		changedCodeFindings.removeIf(finding -> idsOfBlacklistedFindings.contains(finding.getId()));
	}

	/**
	 * Reads the blacklist as of the given commit's branch and timestamp and keeps only the ids
	 * found there, dropping null entries.
	 */
	private List<String> getBlacklistedFindingIds(CommitDescriptor commit, List<String> findingIdsToConsider) {
		try {
			FindingBlacklistIndex blacklistIndex = calculationInfo.getProjectStorageSystem()
					.openProjectIndex(FindingBlacklistIndex.class,
							HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			return CollectionUtils
					.map(CollectionUtils.filterNullEntries(blacklistIndex.getValues(findingIdsToConsider)),
							FindingBlacklistInfo::getFindingId);
		} catch (StorageException e) {
			calculationInfo.getLogger()
					.error("Error retrieving blacklisted findings in merge request for commit " + commit, e);
			return CollectionUtils.emptyList();
		}
	}

	private static List<TrackedFinding> calculateAddedFindings(Collection<TrackedFinding> addedInSource,
			Set<String> addedFindingIdsInTarget, Set<String> removedFindingIdsInTarget) {
		// A source-added finding survives only if the target neither added nor removed the same id
		// since the merge base.
		return CollectionUtils.filter(
				addedInSource,
				finding -> !addedFindingIdsInTarget.contains(finding.getId())
						&& !removedFindingIdsInTarget.contains(finding.getId())
		);
	}

	private static List<TrackedFinding> calculateRemovedFindings(Collection<TrackedFinding> removedFindingsInSource,
			Set<String> removedFindingIdsInTarget) {
		return CollectionUtils.filter(
				removedFindingsInSource,
				finding -> !removedFindingIdsInTarget.contains(finding.getId())
		);
	}

	private List<TrackedFinding> calculateFindingsInChangedCode(MergeBaseInfo mergeParentInfo,
			Set<String> removedFindingIdsInTarget) throws StorageException, ServiceException {
		// Without an oldest non-merge child in the source history, no changed code is known and
		// the result is an empty list.
		if (mergeParentInfo.oldestNonMergeChildInSourceHistory != null) {
			FindingDelta changedCodeFindingsDelta = FindingDeltaCalculator
					.computeDelta("", mergeParentInfo.oldestNonMergeChildInSourceHistory, source, filterSettings,
							false, false, calculationInfo);
			// The delta starts at that child commit rather than the merge base, and only findings
			// whose id is in the given set are kept.
			return CollectionUtils.filter(changedCodeFindingsDelta.getFindingsInChangedCode(),
					finding -> removedFindingIdsInTarget.contains(finding.getId()));
		}
		return new ArrayList<>();
	}

}
