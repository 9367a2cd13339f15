package com.melnevo.index.issues.updater;

import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for updating indices with the work item artifact content.
 */
public abstract class IssueUpdaterBase extends AnalysisStepBase {
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SpecItemIndex specItemIndex;

	/** The associated delta index. */
	@DeltaSource(SpecItemIndex.class)
	private KeyDelta delta;

	/** Returns all items that were added or changed in the current round for this delta. */
	private List<SpecItem> getUpdatedItems() throws StorageException {
		// Keys that the spec item index reports as hidden are filtered out before lookup, so
		// hidden items are neither updated nor deleted downstream.
		List<String> changedKeys = delta.getAddedOrChangedKeysAsStrings();
		changedKeys = specItemIndex.removeHidden(changedKeys);

		return specItemIndex.getIssuesForInternalIds(changedKeys);
	}

	/** Returns the IDs of all entries that were deleted in the current round for this delta. */
	private List<MelnevoIssueId> getDeletedItemIds() {
		List<String> deletedKeys = delta.getDeletedKeysAsStrings();
		deletedKeys = specItemIndex.removeHidden(deletedKeys);
		// Deleted items no longer exist in the index, so their ids are rebuilt from the internal
		// key strings alone.
		return deletedKeys.stream().map(MelnevoIssueId::fromInternalId).collect(Collectors.toList());
	}

	@Override
	public void execute() throws Exception {
		// Unlike IssueTrackerContentUpdaterBase, this always calls performUpdate, even when the
		// delta is empty.
		performUpdate(getUpdatedItems(), getDeletedItemIds());
	}

	/**
	 * Called with all spec items that changed internally between the base and this version.
	 *
	 * @param updatedItems   a list containing all items that were changed compared to the base version
	 * @param deletedItemIds a list containing the original IDs for all work items that existed in the base version but
	 *                       not any more in this version.
	 */
	protected abstract void performUpdate(List<SpecItem> updatedItems, List<MelnevoIssueId> deletedItemIds)
	        throws Exception;
}
