package com.melnevo.index.issues;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.repository.FindingIssuesMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitMappingIndexBase;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Takes the issue to commit mappings into account and maps the finding ids to the corresponding issues. This
 * information is needed when a commit is deleted and we need to be able to properly handle findings that are resolved
 * via issues for which the commit changing them is deleted.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class FindingIssueMappingSynchronizer extends AnalysisStepBase {

	/**
	 * This delta determines which commits are part of issues. This allows us to keep an updated mapping on which commit
	 * is changed/removed by which issue.
	 */
	@DeltaSource(RepositoryCommitIssueMappingIndex.class)
	private KeyDelta issueCommitDelta;

	/** This is to check whether findings have actually been added or removed at all. */
	@DeltaSource(FindingChurnListIndex.class)
	private KeyDelta findingsChurnListDelta;


	/** Contains the mapping from commits to findings and their changes. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingChurnListIndex findingChurnListIndex;

	/**
	 * This is the only index this step writes to.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingIssuesMappingIndex findingToIssuesMappingIndex;

	public void execute() throws Exception {
		// A mapping is stored only when the commit both changed findings and touched issue
		// mappings. If either delta is empty, there is nothing to link.
		if (findingsChurnListDelta.isEmpty() || issueCommitDelta.isEmpty()) {
			return;
		}

		// The churn list of the scheduling commit can be absent, in which case no mapping is
		// stored.
		FindingChurnList findingChurnList = findingChurnListIndex.getEntry(getSchedulingCommit());
		if (findingChurnList == null) {
			return;
		}
		// Added and removed findings are both affected. Duplicates are kept if an ID appears in
		// both lists.
		List<String> affectedFindingIds = new ArrayList<>();
		affectedFindingIds.addAll(CollectionUtils.map(findingChurnList.getAddedFindings(), TrackedFinding::getId));
		affectedFindingIds.addAll(CollectionUtils.map(findingChurnList.getRemovedFindings(), TrackedFinding::getId));

		// Only added or changed keys are read, so mappings removed in this delta do not contribute
		// issue IDs.
		Set<MelnevoIssue.MelnevoIssueId> affectedIssueIds = RepositoryCommitMappingIndexBase
				.extractIssueIdsFromStoreKeys(issueCommitDelta.getAddedOrChangedKeys()).stream()
				.map(MelnevoIssue.MelnevoIssueId::fromInternalId).collect(Collectors.toSet());

		// All affected findings of this commit are passed together with all affected issues in a
		// single call.
		findingToIssuesMappingIndex.storeFindingIssueMapping(affectedFindingIds, affectedIssueIds);
	}

}
