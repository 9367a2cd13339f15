/*
 * Keeps the name-to-paths index current for one commit. Each added or changed path is recorded
 * under its element name with the commit timestamp, and each deleted path is marked deleted under
 * its name. process runs two passes over the content delta, additions first, then deletions. Each
 * pass reads the stored entries for the names involved in one batch, updates them in memory and
 * writes them back in one batch. The content delta and commit must be set before process runs.
 */
package org.solmerio.engine.index.repository.history.match.name;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor for updating the {@link PathByNameIndex} that is used for matching
 * history.
 */
@ASolmeRioProcessor(description = "Updates the path index based on content changes.")
public class PathByNameIndexUpdater extends SolmeRioProcessorBase {

	/** The content delta. */
	private KeyDelta contentDelta;

	/** The path index. */
	@ASolmeRioFieldParameter(parameter = PathByNameIndex.INDEX_NAME, attribute = "rw-index", description = "The path index.")
	public PathByNameIndex pathIndex;

	/** The commit of the revision. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Set the content delta. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content delta to retrieve added, changed, and delted files.")
	public void setContentDelta(@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws StorageException {

		updateKeys(contentDelta.getAddedOrChangedKeysAsStrings(), false);
		// This pass reads the index after the addition pass has written it, so it sees entries
		// created by additions in the same commit.
		updateKeys(contentDelta.getDeletedKeysAsStrings(), true);

		// There is no result value; the only effect is the index write.
		return null;
	}

	/** Updates/Inserts the keys in the index. */
	private void updateKeys(List<String> keys, boolean isDeletedKey) throws StorageException {

		Map<String, PathEntry> result = new HashMap<>();
		// The list is parallel to keys: names.get(i) is the name of keys.get(i).
		List<String> names = PathByNameIndex.extractNamesFromPaths(keys);
		Set<String> namesSet = new HashSet<>(names);

		Map<String, PathEntry> namePathEntryMap = createFileToEntryMap(pathIndex.getValues(new ArrayList<>(namesSet)));

		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String name = names.get(i);
			// This is null when the index holds no entry for this name yet.
			PathEntry pathEntry = namePathEntryMap.get(name);

			if (isDeletedKey) {
				processDeletedKey(result, key, name, pathEntry);
			} else {
				processAddedOrChangedKey(result, key, name, pathEntry);
			}
		}

		// Only names touched in this pass are written; all other index entries stay as they are.
		pathIndex.setValues(new PairList<>(result));
	}

	/** Create the map file name to {@link PathEntry}. */
	private static Map<String, PathEntry> createFileToEntryMap(List<PathEntry> pathEntries) {
		Map<String, PathEntry> result = new HashMap<>();
		for (PathEntry pathEntry : pathEntries) {
			// Null values in the lookup result are skipped, so names unknown to the index have no
			// map entry.
			if (pathEntry != null) {
				result.put(pathEntry.getFileName(), pathEntry);
			}
		}
		return result;
	}

	/** Update/insert the changed key in the pathEntry. */
	private void processAddedOrChangedKey(Map<String, PathEntry> result, String changedKey, String updatedName,
			PathEntry pathEntry) {
		if (pathEntry == null) {
			// For an unknown name, the first path creates the entry in result and later paths with
			// that name join it. For example, a/Foo.java then b/Foo.java yields one entry holding
			// both paths.
			PathEntry existingPathEntry = result.get(updatedName);

			if (existingPathEntry != null) {
				existingPathEntry.addPathWithTimestamp(changedKey, commit.getTimestamp());
			} else {
				result.put(updatedName, new PathEntry(changedKey, commit.getTimestamp()));
			}
		} else {
			// The stored entry is updated in place and queued; because the map holds this same
			// object, repeated names accumulate on it.
			pathEntry.addPathWithTimestamp(changedKey, commit.getTimestamp());
			result.put(updatedName, pathEntry);
		}
	}

	/**
	 * Update/insert the deleted key in the pathEntry. Deleted paths cause an
	 * error if the entry does not exist, since it is a expected to exist.
	 */
	private void processDeletedKey(Map<String, PathEntry> result, String deletedKey, String deletedName,
			PathEntry pathEntry) throws AssertionError {
		// A deleted path must already have an entry under its name; otherwise the assertion fails
		// and the pass stops before its batch write.
		CCSMAssert.isNotNull(pathEntry,
				"Error in updating path index for deletions. No path entry found for: " + deletedName);
		// The deletion is recorded with this commit's timestamp, and the entry is queued for the
		// batch write.
		pathEntry.markPathAsDeleted(deletedKey, commit.getTimestamp());
		result.put(deletedName, pathEntry);
	}
}
