package com.melnevo.index.issues.updater;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for IssueTrackerConnectors which can be configured to only include certain issue types.
 */
public abstract class TypeSpecificIssueTrackerContentUpdaterBase<T extends SpecItem>
		extends IssueTrackerContentUpdaterBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the step parameter for the set of included types. If it is not configured, all types will be
	 * included.
	 */
	public static final String INCLUDED_TYPES_STEP_PARAMETER_NAME = "includedTypes";

	/** Index which holds the contents from the previous revision */
	@IndexAccess(indexName = "<workItemIndexNamePlaceholder>", value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	protected IssueIndexBase<T> previousIssueIndex;

	/** List of issue types that should be included for MelnevoIssue tracking. */
	@StepParameter(value = INCLUDED_TYPES_STEP_PARAMETER_NAME, optional = true)
	private final Set<String> includedTypes = new HashSet<>();

	@Override
	protected final void handleWorkItemUpdates(List<T> updatedItems,
			List<MelnevoIssue.MelnevoIssueId> deletedItemIds) throws StorageException {
		List<T> typeFilteredUpdatedItems;
		List<MelnevoIssue.MelnevoIssueId> typeFilteredDeletedItemIds;
		// An empty set means no filter was configured, so both lists pass through unchanged.
		if (includedTypes.isEmpty()) {
			typeFilteredUpdatedItems = updatedItems;
			typeFilteredDeletedItemIds = deletedItemIds;
		} else {
			// The result of toList() is unmodifiable, so subclasses must not add to or remove from
			// the filtered updated items.
			typeFilteredUpdatedItems = updatedItems.stream().filter(this::isTypeIncluded).toList();
			typeFilteredDeletedItemIds = new ArrayList<>(deletedItemIds.size());
			for (MelnevoIssue.MelnevoIssueId deletedItemId : deletedItemIds) {
				// A deleted item no longer carries its type, so the type is read from the previous
				// revision's index.
				T issue = previousIssueIndex.getIssue(deletedItemId);
				// Deletions with no previous entry cannot be type-checked and are dropped from the
				// list, not passed on.
				if (issue == null) {
					LOGGER.warn("Could not find previous item for deleted item id {}", deletedItemId);
					continue;
				}

				if (isTypeIncluded(issue)) {
					typeFilteredDeletedItemIds.add(deletedItemId);
				}
			}
		}

		handleTypeFilteredWorkItemUpdates(typeFilteredUpdatedItems, typeFilteredDeletedItemIds);
	}

	/**
	 * Updates the content of the Index with the given filtered changes.
	 */
	protected abstract void handleTypeFilteredWorkItemUpdates(List<T> updatedItems,
			List<MelnevoIssue.MelnevoIssueId> deletedItemIds) throws StorageException;

	private boolean isTypeIncluded(T item) {
		MelnevoIssueTypeInfo typeInfo = item.getTypeInfo();
		// Items without type info are excluded whenever a filter is set.
		if (typeInfo == null) {
			return false;
		}
		// A configured entry matches either the full type name or its abbreviation.
		return includedTypes.contains(typeInfo.getType()) || includedTypes.contains(typeInfo.getTypeAbbreviation());
	}
}
