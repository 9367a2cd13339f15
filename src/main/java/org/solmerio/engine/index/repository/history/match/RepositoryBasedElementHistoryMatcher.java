/*
 * Builds, for the commit being processed, a map from newly added repository paths to history
 * entries that point at the path and commit each one came from. The constructor captures the
 * change index, the content delta and the commit. match turns the delta's added or changed keys
 * into path-and-revision strings and loads the matching change entries. It then keeps only the
 * entries that record an origin path and whose repository path is among the added paths.
 */
package org.solmerio.engine.index.repository.history.match;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;

/** A element history matcher, based on information in the change index. */
public class RepositoryBasedElementHistoryMatcher implements IElementHistoryMatcher {

	/** The change index. */
	private final ProjectRepositoryChangeIndex changeIndex;

	/** The changes applied to the content. */
	private final KeyDelta changeDelta;

	/** The commit being processed. */
	private final CommitDescriptor commit;

	/** Constructor. */
	public RepositoryBasedElementHistoryMatcher(ProjectRepositoryChangeIndex index, KeyDelta delta,
			CommitDescriptor commit) {
		changeIndex = index;
		changeDelta = delta;
		this.commit = commit;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ElementHistoryEntry> match(Set<String> addedPaths, Set<String> deletedPaths)
			throws StorageException {

		// Only keys that the delta marks as added or changed are looked up, so paths this commit
		// did not touch are never examined.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		List<RepositoryChangeEntry> entries = changeIndex.getEntries(pathAndRevisions, false);

		Map<String, ElementHistoryEntry> matches = new HashMap<>();
		for (RepositoryChangeEntry changeEntry : entries) {
			// An entry with no origin path has no predecessor and is skipped. A changed file that
			// was not newly added is skipped as well, even if it records an origin.
			if (changeEntry.getOriginPath() != null && addedPaths.contains(changeEntry.getRepositoryPath())) {
				// The entry links the new path to its origin path and origin commit, stamped with
				// the current commit; a later entry for the same path replaces an earlier one.
				matches.put(changeEntry.getRepositoryPath(), new ElementHistoryEntry(changeEntry.getOriginPath(),
						changeEntry.getOriginCommit(), commit));
			}
		}

		// Added paths with no recorded origin are simply absent, so an empty map means no origins
		// were found.
		return matches;
	}
}
