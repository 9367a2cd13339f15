package com.melnevo.index.issue_reference;

import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that contains code locations for requirements, gathered from source code comments.
 */
@Index(name = SpecItemCodeReferenceIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED
})
public class SpecItemCodeReferenceIndex implements IProjectIndex {

	private final ValueIndex<List<SpecItemCodeReference>> delegate;
	public static final String INDEX_NAME = "spec-item-code-reference";
	// Written on every update with an empty list, so a consumer can tell the index is non-empty by
	// reading this single key.
	public static final String NON_EMPTY_KEY = "##non-empty##";

	public SpecItemCodeReferenceIndex(IStore store) {
		delegate = ValueIndex.of(store, ISerializer.forSerializableList());
	}

	/**
	 * Updates the {@link #delegate} map by removing the given uniform paths from the specItemCodeReferences that are
	 * currently saved in the index, if previously existed. Then assigns the new specItemCodeReferences to their spec
	 * items, in case a spec item doesn't exist in the old map, it is added as a new key-value pair.
	 */
	public Set<String> updateSpecItemCodeReferences(Set<String> updatedUniformPaths,
													List<MelnevoIssueId> specItemIdsThatNeedUpdate,
													Map<MelnevoIssueId,
															List<SpecItemCodeReference>> specItemCodeReferencesBySpecItemId)
			throws StorageException {

		SpecItemCodeReferenceIndexUpdate update = calculateSpecItemCodeReferencesUpdate(updatedUniformPaths,
				specItemIdsThatNeedUpdate,
				specItemCodeReferencesBySpecItemId);
		// Remove the spec item references without code references
		delegate.removeValues(update.requirementIdsToRemove);

		// Enforces a certain set of values to be in the index, which allows consumers of this index to check whether
		// it is empty without issuing clusters of get operations
		update.entriesToBeUpdated.add(NON_EMPTY_KEY, new ArrayList<>());

		// Update the code references
		delegate.setValues(update.entriesToBeUpdated);

		return new HashSet<>(update.requirementIdsToRemove);
	}

	private SpecItemCodeReferenceIndexUpdate calculateSpecItemCodeReferencesUpdate(Set<String> updatedUniformPaths,
																				   List<MelnevoIssueId> specItemIdsThatNeedUpdate,
																				   Map<MelnevoIssueId,
																						   List<SpecItemCodeReference>> specItemCodeReferencesBySpecItemId)
			throws StorageException {

		SpecItemCodeReferenceIndexUpdate update = new SpecItemCodeReferenceIndexUpdate();

		// Depends on delegate.getValues returning values in the same order and count as the
		// requested ids, so zip pairs each id with its stored list.
		for (Pair<MelnevoIssueId, List<SpecItemCodeReference>> pair : CollectionUtils.zip(specItemIdsThatNeedUpdate,
				delegate.getValues(specItemIdsThatNeedUpdate.stream()
						.map(MelnevoIssueId::getInternalId)
						.toList()))) {
			MelnevoIssueId specItemId = pair.getFirst();
			List<SpecItemCodeReference> specItemCodeReferences = pair.getSecond();
			List<SpecItemCodeReference> updatedSpecItemCodeReferences =
					specItemCodeReferencesBySpecItemId.get(specItemId);
			// With no stored entry the new references are used as they are; a null or empty list
			// puts the id in the removal list.
			if (specItemCodeReferences == null) {
				// The requirement id seems to have no entry in the index, so we will just add it
				update.setNewSpecItemReferences(specItemId, updatedSpecItemCodeReferences);
				continue;
			}

			// Drops every stored reference from an updated file, including references now found
			// nowhere else, before the new ones are added.
			specItemCodeReferences.removeIf(specItemCodeReference -> updatedUniformPaths.contains(specItemCodeReference.getUniformPath()));

			if (!CollectionUtils.isNullOrEmpty(updatedSpecItemCodeReferences)) {
				// Removal and addition of the code references is needed, so one may switch Java methods and keep
				// references while updating the content
				specItemCodeReferences.addAll(updatedSpecItemCodeReferences);
			}
			update.setNewSpecItemReferences(specItemId, specItemCodeReferences);
		}
		return update;
	}

	public List<List<SpecItemCodeReference>> getSpecItemCodeReferences(List<String> specItemIds)
			throws StorageException {
		return delegate.getValues(specItemIds);
	}

	public Map<String, List<SpecItemCodeReference>> getSpecItemCodeReferencesBySpecItemIds(
			Collection<String> specItemIds) throws StorageException {
		return delegate.getValuesByKeys(specItemIds);
	}

	public List<SpecItemCodeReference> getSpecItemCodeReferences(String specItemId) throws StorageException {
		return delegate.getValue(specItemId);
	}

	public PairList<String, List<SpecItemCodeReference>> getAllSpecItemCodeReferencesBySpecItemIds()
			throws StorageException {
		return delegate.getAllEntries();
	}

	public void setSpecItemCodeReferences(String specItemId, List<SpecItemCodeReference> specItemCodeReferences)
			throws StorageException {
		delegate.setValue(specItemId, specItemCodeReferences);
	}

	private static class SpecItemCodeReferenceIndexUpdate {

		private final PairList<String, List<SpecItemCodeReference>> entriesToBeUpdated = new PairList<>();
		private final List<String> requirementIdsToRemove = new ArrayList<>();

		private void setNewSpecItemReferences(MelnevoIssueId specItemId,
											  List<SpecItemCodeReference> specItemCodeReferences) {
			// Null or empty means the spec item has no code references left, so its key is deleted
			// rather than stored as an empty list.
			if (CollectionUtils.isNullOrEmpty(specItemCodeReferences)) {
				requirementIdsToRemove.add(specItemId.getInternalId());
			} else {
				// Sorted so the stored list has a stable order however the references were
				// collected.
				specItemCodeReferences.sort(SpecItemCodeReference::compareTo);
				entriesToBeUpdated.add(specItemId.getInternalId(), specItemCodeReferences);
			}
		}
	}

}
