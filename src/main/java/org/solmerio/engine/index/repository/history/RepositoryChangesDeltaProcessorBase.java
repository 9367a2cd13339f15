package org.solmerio.engine.index.repository.history;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Base processor class for working with delta information of repository changes. */
public abstract class RepositoryChangesDeltaProcessorBase extends SolmeRioProcessorBase {

	/**
	 * Index used to access repository changes information.
	 */
	private ProjectRepositoryChangeIndex changeIndex;

	/**
	 * Scoped KeyDelta of the changed elements the current sync handler works on.
	 */
	private KeyDelta changeDelta;

	/** Setter for the repository changes. */
	@ASolmeRioParameter(name = "project-repositorychanges", minOccurrences = 1, maxOccurrences = 1, description = "Sets the source for the repository changes.")
	public void setRepositoryChangesInput(
			@ASolmeRioAttribute(name = "r-index", description = "The index used for the repository changes.") ProjectRepositoryChangeIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta of the changes in the content store.") KeyDelta delta) {
		// Both values come from the single required parameter, so both are set before any subclass
		// calls getChangeEntries.
		changeIndex = index;
		changeDelta = delta;
	}

	/** Obtains {@link RepositoryChangeEntry}s based on the changes contained in the delta. */
	protected List<RepositoryChangeEntry> getChangeEntries() throws StorageException {
		// Keys from added or changed and from deleted entries are merged into one list, so the
		// repository change entries for both kinds are fetched together.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		pathAndRevisions
				.addAll(RepositoryChangeIndexBase.getPathAndRevisionsFromKeys(changeDelta.getDeletedKeysAsStrings()));

		// The processor is expected to be scheduled only for a non-empty delta; an empty one fails
		// this assertion.
		CCSMAssert.isFalse(pathAndRevisions.isEmpty(), "Should not be scheduled with empty delta!");
		return changeIndex.getEntries(pathAndRevisions, false);
	}
}
