/*
 * Turns work items changed since the last scan into MelnevoIssue history entries for the issue
 * index. retrieveUpdatedItems asks the inherited API for items in the configured projects and item
 * types that were modified after lastScanTimestamp, also passing the custom fields and the extra
 * field filter. It then hands them to the base class's retrieveIssueHistory, which fetches each
 * item's history and calls back into createIssue for every entry it keeps. The two index fields
 * and the item types are filled in through their annotations, and the getters expose them to the
 * base class.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Performs the synchronization of the {@link IssueIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class RtcIssueSynchronizer extends RtcSynchronizerBase<MelnevoIssue> {
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/**
	 * Optional step parameter that starts out empty; getItemTypes returns this same set, and it
	 * goes unchanged into every fetchModifiedWorkItems call.
	 */
	@StepParameter(value = ITEM_TYPE_PARAMETER_NAME, optional = true)
	private final Set<String> itemTypes = new HashSet<>();

	@Override
	public IssueHistoryIndex getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	protected IssueIndexBase<MelnevoIssue> getWorkItemIndex() {
		return issueIndex;
	}

	@Override
	protected IssueTrackerSynchronizerBase.WorkItemUpdateResult<MelnevoIssue> retrieveUpdatedItems(long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		// The project set is copied into a new list for the API call.
		List<WorkItem> workItems = api.fetchModifiedWorkItems(new ArrayList<>(projects), lastScanTimestamp,
				customFields,
				getItemTypes(), additionalFieldFilter, Collections.emptyList());
		// The empty list means no work item link types are requested with each history, so no
		// links are attached to the resulting issues.
		List<MelnevoIssue> issues = retrieveIssueHistory(workItems, lastScanTimestamp, Collections.emptyList());
		return new IssueTrackerSynchronizerBase.WorkItemUpdateResult<>(issues, Collections.emptyMap());
	}

	@Override
	protected MelnevoIssue createIssue(WorkItem workItem, String connectorId, long overrideModificationTimestamp) {
		return createMelnevoIssue(workItem, connectorId, overrideModificationTimestamp);
	}

	/**
	 * Returns the MelnevoIssue created from the Work Item.
	 */
	public static MelnevoIssue createMelnevoIssue(
			WorkItem workItem, String connectorId, long overrideModificationTimestamp) {
		List<String> additionalFieldNames = workItem.getAllCustomAttributes().getFirstList();
		List<String> additionalFieldValues = workItem.getAllCustomAttributes().getSecondList();
		long modificationTimestamp = workItem.getModificationTimestamp();
		// Only a positive override replaces the item's own timestamp. The base class passes 0 for
		// ordinary entries, so those keep their own timestamp; for the start item of a new issue
		// it passes initialTimestamp, e.g. 5000, which then becomes the issue's modification time.
		if (overrideModificationTimestamp > 0) {
			modificationTimestamp = overrideModificationTimestamp;
		}
		// The first part of the state is stored as the issue's state. The second part is compared
		// with "closed" to set the closed flag; the constant is the receiver of equals, so a null
		// second part gives false.
		Pair<String, String> state = workItem.getState();
		return new MelnevoIssue(
				new MelnevoIssue.MelnevoIssueId(connectorId, Long.toString(workItem.id)), workItem.summary,
				workItem.getOwner(), workItem.getCreator(), workItem.description,
				workItem.getCreationTimestamp(), modificationTimestamp,
				state.getFirst(), CLOSED_STATE_GROUP.equals(state.getSecond()),
				workItem.href, additionalFieldNames, additionalFieldValues,
				workItem.getParentId());
	}

	@Override
	protected Set<String> getItemTypes() {
		return itemTypes;
	}

}
