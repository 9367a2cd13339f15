/*
 * Reads the scheduling commit's work item changes from the temporary work item index and splits
 * them into updated items and deleted ids. It hands both lists, in their original order, to the
 * subclass through handleWorkItemUpdates. Nothing is called when the commit has no changes. The
 * grouping is public and static, so other code can split a change list the same way.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemChange;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for steps that handle the work item updates and deletions of the scheduling commit.
 */
public abstract class IssueTrackerContentUpdaterBase<T extends MelnevoIssue> extends AnalysisStepBase {

	/**
	 * Used as an index name in subclasses' annotations.
	 */
	public static final String WORK_ITEM_INDEX_PLACEHOLDER = "<workItemIndexNamePlaceholder>";

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "temp-spec-items")
	private TempWorkItemIndex tempWorkItemIndex;

	@DeltaSource(value = SpecItemChangesIndex.class, indexName = "single-specitemchanges")
	private KeyDelta changeDelta;

	/**
	 * This is the step parameter name through which the connector id field is filled.
	 */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	public String getConnectorIdentifier() {
		return connectorId;
	}

	@Override
	public void execute() throws Exception {
		List<WorkItemChange> changes = tempWorkItemIndex.getChangesForCommit(getSchedulingCommit());
		// If the commit has no changes, subclasses are never called, so they never see two empty
		// lists from this path.
		if (changes.isEmpty()) {
			return;
		}

		handleWorkItemChanges(changes);
	}

	private void handleWorkItemChanges(List<WorkItemChange> changes) throws StorageException {
		GroupedWorkItemChanges<T> groupedWorkItemChanges = groupChangesIntoUpdatesAndDeletions(changes);
		handleWorkItemUpdates(groupedWorkItemChanges.updatedItems, groupedWorkItemChanges.deletedItemIds);
	}

	/**
	 * Groups the changes into a collection of updated items and a list of ids of deleted items.
	 *
	 * @param changes the changes to split into updated issues and deleted issue ids
	 * @param <T>     the type of the issues
	 * @return the grouped changes
	 */
	public static <T extends MelnevoIssue> GroupedWorkItemChanges<T> groupChangesIntoUpdatesAndDeletions(
			List<WorkItemChange> changes) {
		// Both lists keep the order of the input changes; for [UPDATE a, DELETION b, UPDATE c] the
		// updates are [a, c] and the deleted ids are [b].
		List<T> updatedItems = new ArrayList<>();
		List<MelnevoIssueId> deletedItemIds = new ArrayList<>();
		for (WorkItemChange change : changes) {
			switch (change.getChangeType()) {
			case UPDATE:
				// The cast is unchecked, so an item of another issue type is only detected where
				// the subclass uses it.
				@SuppressWarnings("unchecked") T updatedItem = (T) change.getUpdatedItem();
				updatedItems.add(updatedItem);
				break;
			case DELETION:
				deletedItemIds.add(change.getWorkItemId());
				break;
			default:
				// Only UPDATE and DELETION are accepted; any other change type stops the whole
				// step.
				throw new UnsupportedOperationException("Unexpected value: " + change.getChangeType());
			}
		}
		return new GroupedWorkItemChanges<>(updatedItems, deletedItemIds);
	}

	protected abstract void handleWorkItemUpdates(List<T> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException;

	/**
	 * This is a plain carrier for the two lists built in groupChangesIntoUpdatesAndDeletions.
	 */
	public record GroupedWorkItemChanges<T extends MelnevoIssue>(List<T> updatedItems,
																   List<MelnevoIssueId> deletedItemIds) {
	}

}
