package com.melnevo.index.tests.extractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.path_lookup.IPathLookupIndex;
import org.solmerio.engine.index.core.path_lookup.PathLookupUtils;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringArrayIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that maps lookup strings to uniform test paths.
 *
 * The lookup strings are stored in normalized and reversed form (see {@link PathLookupUtils}).
 */
@Index(name = TestPathLookupIndex.INDEX_NAME, options = {
	EStorageOption.BRANCHED,
	EStorageOption.COMPRESSED,
	EStorageOption.ABBREVIATE_STRINGS
})
public class TestPathLookupIndex extends StringArrayIndex implements IPathLookupIndex {

	/** The index name. */
	public static final String INDEX_NAME = "test-path-lookup";

	/** Constructor. */
	public TestPathLookupIndex(IStore store) {
		super(store);
	}

	/**
	 * Add the given <lookup string, uniform path> entries to the index, so that the uniform paths
	 * can be searched with the lookup string.
	 */
	public void addPaths(PairList<String, String> uniformPathsAndLookupStrings) throws StorageException {
		// Each pair arrives as (uniform path, lookup string) and is stored as (key = reversed
		// lookup, value = path).
		PairList<String, String> pairs = new PairList<>();

		// lookup strings are stored normalized and reversed
		for (Pair<String, String> uniformPathsAndLookupString : uniformPathsAndLookupStrings) {
			// The key must be produced the same way in addPaths and removePaths, or removals will
			// not find the stored entries.
			String reversedPath = PathLookupUtils.normalizeAndReversePathEnsureEnding(
					uniformPathsAndLookupString.getSecond());
			// The leading slash is stripped from stored paths. removePaths compares the paths as
			// given, so callers must pass them without that slash.
			pairs.add(reversedPath, PathLookupUtils.stripLeadingSlash(uniformPathsAndLookupString.getFirst()));
		}
		// Groups values that share a key, so several test paths can map to one lookup string.
		setValuesGroupByKeys(pairs);
	}

	/**
	 * Remove the given <lookup string, uniform path> entries from the index, so that the uniform paths
	 * can no longer be searched with the lookup string.
	 */
	public void removePaths(PairList<String, String> uniformPathsAndLookupStrings) throws StorageException {
		List<String> reversedLookupStrings = CollectionUtils.map(uniformPathsAndLookupStrings.getSecondList(), PathLookupUtils::normalizeAndReversePathEnsureEnding);
		// Fetched in bulk before the loop. The indices line up with the input pairs, and entries
		// missing from the index come back null.
		List<List<String>> previousValues = getValues(reversedLookupStrings);

		CCSMAssert.isTrue(uniformPathsAndLookupStrings.size() == reversedLookupStrings.size(),
				"List must have equal length");
		Map<String, List<String>> entriesToUpdate = new HashMap<>();
		List<String> entriesToDelete = new ArrayList<>();
		for (int i = 0; i < uniformPathsAndLookupStrings.size(); i++) {
			String reversedLookupString = reversedLookupStrings.get(i);
			// Duplicate keys in the input must reuse the list already edited in this call.
			// Otherwise a second removal would start from the stored list and lose the first
			// removal.
			List<String> prevTestPaths = entriesToUpdate.get(reversedLookupString);
			if (prevTestPaths == null) {
				prevTestPaths = previousValues.get(i);
			}
			if (prevTestPaths == null) {
				// nothing to remove
				continue;
			}

			String testPathToRemove = uniformPathsAndLookupStrings.getFirst(i);
			// Only removes a list that actually changed.
			if (prevTestPaths.remove(testPathToRemove)) {
				entriesToUpdate.put(reversedLookupString, prevTestPaths);
			}
			// An emptied key is deleted outright rather than stored as an empty array. It is also
			// still in entriesToUpdate, so removeValues must run after setValues to win.
			if (prevTestPaths.isEmpty()) {
				entriesToDelete.add(reversedLookupString);
			}
		}

		setValues(PairList.fromMap(entriesToUpdate));
		removeValues(entriesToDelete);
	}

	/**
	 * Returns a list of <lookup string, uniform path> entries for the index.
	 */
	public PairList<String, String> getEntries() throws StorageException {
		PairList<String, String> result = new PairList<>();
		// Flattens each key's array into one pair per path. The keys stay in their reversed,
		// normalized form.
		getAllEntries().forEach((key, valueArray) ->
				valueArray.forEach(value -> result.add(key, value))
		);
		return result;
	}
}
