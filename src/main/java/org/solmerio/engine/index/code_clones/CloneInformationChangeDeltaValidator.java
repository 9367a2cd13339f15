package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.util.StorageKey;

/**
 * Validates the delta from the clone information change index and returns a possibly reduced but sane delta.
 * 
 * This is required to deal with large commits, where a file is marked as changed in the first delta of the
 * commit and deleted in a later delta.
 */
@ASolmeRioProcessor(description = "Validates the delta from the clone information change"
		+ " index and returns a possibly reduced but sane delta. This is required to deal "
		+ "with large commits, where a file is marked as changed in the first delta of the "
		+ "commit and deleted in a later delta.")
public class CloneInformationChangeDeltaValidator extends SolmeRioProcessorBase {

	/** The connection to the CloneInformationChangeIndex. */
	private CloneInformationChangeIndex cloneInformationChangeIndex;

	/** The delta. */
	private KeyDelta cloneInformationChangeDelta;

	/** The CloneInformationChangeIndex connection setter. */
	@ASolmeRioParameter(name = "clone-change", minOccurrences = 1, maxOccurrences = 1, description = "The connection to the CloneInformationChangeIndex.")
	public void setCloneInformationChangeInfo(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") CloneInformationChangeIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		cloneInformationChangeIndex = index;
		cloneInformationChangeDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public KeyDelta process() throws SolmeRioException {
		// Keys and looked-up timestamps are matched by position, so the value list must follow the
		// order of the key list.
		List<StorageKey> addedOrChangedKeys = cloneInformationChangeDelta
				.getAddedOrChangedKeys();
		List<Long> changeTimestamps = cloneInformationChangeIndex
				.getValues(cloneInformationChangeDelta
						.getAddedOrChangedKeysAsStrings());
		Collection<StorageKey> newAddedKeys = new ArrayList<StorageKey>();

		for (int i = 0; i < changeTimestamps.size(); ++i) {
			// A null timestamp means the file has no entry in the change index, e.g. it was
			// deleted by a later delta of the same commit, so it is dropped from the added keys.
			if (changeTimestamps.get(i) != null) {
				newAddedKeys.add(addedOrChangedKeys.get(i));
			}
		}

		// Deleted keys are passed through unchanged.
		return new KeyDelta(newAddedKeys, cloneInformationChangeDelta
				.getDeletedKeys());
	}
}
