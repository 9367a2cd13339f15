/*
 * Stores each updated spec item's Java-serialized bytes in the read-write "binary-content" index,
 * keyed by uniform path. It then removes the entries of deleted items, finding their paths through
 * the previous issue index. It follows the same update-then-delete order as the other
 * type-specific updaters.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores changes to the binary content of the spec item index.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class BinaryElementIndexUpdater<T extends SpecItem> extends TypeSpecificIssueTrackerContentUpdaterBase<T> {

	@IndexAccess(indexName = "binary-content", value = EIndexAccessMode.READ_WRITE)
	private BinaryElementIndex binaryElementIndex;

	@Override
	protected void handleTypeFilteredWorkItemUpdates(List<T> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException {
		for (T updatedItem : updatedItems) {
			UniformPath uniformPath = updatedItem.getUniformPath();
			try {
				// An IOException from serialization is wrapped in StorageException, so it leaves
				// through the method's declared exception. Nothing is stored for that item, and
				// the remaining items in the loop are skipped.
				binaryElementIndex.setValue(uniformPath, SerializationUtils.serializeToByteArray(updatedItem));
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
		for (MelnevoIssueId deletedItemId : deletedItemIds) {
			// Like the other updaters, this relies on the deleted item being present in the
			// previous version, and the assertion fails otherwise.
			T deletedIssue = previousIssueIndex.getIssue(deletedItemId);
			CCSMAssert.isNotNull(deletedIssue, () -> String
					.format("Expected deleted issue for id \"%s\" to be not null in previous version", deletedItemId));
			UniformPath uniformPath = deletedIssue.getUniformPath();
			binaryElementIndex.removeValue(uniformPath);
		}
	}
}
