package org.solmerio.engine.index.repository.history.match;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An interface describing instances that match elements based on a given
 * strategy.
 */
public interface IElementHistoryMatcher {

	/**
	 * @param addedPaths
	 *            The paths added in the current commit.
	 * @param deletedPaths
	 *            The paths deleted in the current commit.
	 * @return Found matches in which the new (added) path is mapped to its
	 *         history entry.
	 */
	Map<String, ElementHistoryEntry> match(Set<String> addedPaths,
			Set<String> deletedPaths) throws StorageException;

}
