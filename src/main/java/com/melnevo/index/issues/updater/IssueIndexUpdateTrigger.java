/*
 * Writes the grouped work item changes of the scheduling commit into the work item index and the
 * history index, both stamped with the scheduling commit's timestamp. The step itself only gathers
 * the two indexes, the connector id and the timestamp. The nested IssueIndexUpdater does the
 * writing, so other code can apply the same update sequence with its own indexes.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the work item index and work item history index if any work items have been updated/added.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class IssueIndexUpdateTrigger<T extends MelnevoIssue> extends IssueTrackerContentUpdaterBase<T> {

	/**
	 * Used as the history index name in the annotation below, next to WORK_ITEM_INDEX_PLACEHOLDER
	 * from the base class.
	 */
	public static final String WORK_ITEM_HISTORY_INDEX_PLACEHOLDER = "<workItemHistoryIndexNamePlaceholder>";

	@IndexAccess(indexName = WORK_ITEM_INDEX_PLACEHOLDER, value = EIndexAccessMode.READ_WRITE)
	private IssueIndexBase<T> workItemIndex;

	@IndexAccess(indexName = WORK_ITEM_HISTORY_INDEX_PLACEHOLDER, value = EIndexAccessMode.READ_WRITE)
	private IIssueHistoryIndex<T> historyIndex;

	@Override
	protected void handleWorkItemUpdates(List<T> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException {
		// One timestamp serves as the history version of every change in this run and as the
		// connector's last-change mark.
		long timestamp = getSchedulingCommit().getTimestamp();
		new IssueIndexUpdater<>(workItemIndex, historyIndex, getConnectorIdentifier()).updateIndices(updatedItems,
				deletedItemIds, timestamp);
	}

	/**
	 * Lets others update the work item index.
	 */
	public static class IssueIndexUpdater<T extends MelnevoIssue> {
		private final IssueIndexBase<T> workItemIndex;
		private final IIssueHistoryIndex<T> historyIndex;
		private final String connectorId;

		public IssueIndexUpdater(IssueIndexBase<T> workItemIndex, IIssueHistoryIndex<T> historyIndex,
								 String connectorId) {
			this.workItemIndex = workItemIndex;
			this.historyIndex = historyIndex;
			this.connectorId = connectorId;
		}

		/**
		 * Updates all indices at the given timestamp.
		 */
		public void updateIndices(List<T> updatedItems, List<MelnevoIssueId> deletedItemIds, long timestamp)
				throws StorageException {
			// Deletions run before updates, so an id that is both deleted and updated in one call
			// ends up present with the updated item.
			if (!deletedItemIds.isEmpty()) {
				historyIndex.remove(deletedItemIds, timestamp);
				workItemIndex.removeIssues(deletedItemIds);
			}

			if (!updatedItems.isEmpty()) {
				workItemIndex.setIssues(updatedItems);
				// Every updated item is paired with the same timestamp; items a, b and c at 1000
				// give (1000, a), (1000, b), (1000, c).
				PairList<Long, T> itemsWithTimestamp = updatedItems.stream()
						.collect(PairList.toPairList(i -> timestamp, Function.identity()));

				historyIndex.store(itemsWithTimestamp);
			}

			// This runs even when both lists are empty, so the connector's last change always
			// advances to the given timestamp.
			workItemIndex.setLastChange(connectorId, timestamp);
		}

	}
}
