/*
 * Builds a path-keyed content KeyDelta from the repository change entries named by the inherited
 * delta. ADD and EDIT entries go into the added-or-changed set, and DELETE entries go into the
 * deleted set. The sets drop duplicate paths, but a path with both an edit and a delete entry ends
 * up in both sets.
 */
package org.solmerio.engine.index.repository.history.match.clone;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.history.RepositoryChangesDeltaProcessorBase;

/**
 * Converts a repository changes delta and the corresponding repository changes index to a content based KeyDelta.
 */
@ASolmeRioProcessor(description = "Converts a delta from a (project) repository changes index to a suitable content delta.")
public class RepositoryChangesDeltaToContentDeltaConverter extends RepositoryChangesDeltaProcessorBase {

	/** {@inheritDoc} */
	@Override
	public KeyDelta process() throws SolmeRioException {
		Set<String> addedOrChangedPaths = new HashSet<>();
		Set<String> deletedPaths = new HashSet<>();

		for (RepositoryChangeEntry changeEntry : getChangeEntries()) {
			switch (changeEntry.getChangeType()) {
			case ADD:
			case EDIT:
				addedOrChangedPaths.add(changeEntry.getPath());
				break;
			case DELETE:
				deletedPaths.add(changeEntry.getPath());
				break;
			case ORIGIN_CHANGE:
				// This entry type must never reach this point, and meeting it stops the
				// conversion.
				throw new AssertionError("RepositoryChangeEntry should not contain ORIGIN_CHANGE entries!");
			default:
				break;
			}
		}

		// Builds the key delta from the two path sets.
		return KeyDelta.fromStrings(addedOrChangedPaths, deletedPaths);
	}
}
