package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility class that maintains a collection of values from an index. The
 * mechanism ensures that items that have already been queried are not queried
 * again.
 * <p>
 * The class allows for multiple parameterization modes:
 * <ol>
 * <li>{@link #getSingleItem(String)} queries single items from the index.</li>
 * <li>{@link #getValues(List)} returns multiple values, but does not force the
 * existence of the values.
 * <li>{@link #loadValues(List, boolean)} optimizes by not returning values when
 * they do not matter and optionally forcing the existence of values.</li>
 * </ol>
 */
public abstract class IndexCacheBase<INDEX extends IndexBase, VALUE_TYPE> {

	/** Cache map. */
	private final Map<String, VALUE_TYPE> cache = new HashMap<>();

	/** Index that serves as backend. */
	protected final INDEX index;

	/** Constructor. */
	public IndexCacheBase(INDEX index, List<String> keysToPreload)
			throws StorageException {
		this.index = index;

		// optimized loading: preload items without forcing their existence
		loadValues(keysToPreload, false);
	}

	/** Query the collection for a single item. */
	protected abstract VALUE_TYPE getSingleItem(String searchName)
			throws StorageException;

	/** Query the collection for multiple items. */
	protected abstract Collection<VALUE_TYPE> getMultipleItems(
			List<String> searchNames, boolean forceExistence)
			throws StorageException;

	/** Load the given values into the cache for further querying. */
	public void loadValues(List<String> newValuesToLoad,
			boolean forceExistence) throws StorageException {

		Collection<VALUE_TYPE> entries = getMultipleItems(newValuesToLoad,
				forceExistence);
		// loadValues pairs keys and values by position, so getMultipleItems must return exactly
		// one value per key in key order.
		CCSMAssert
				.isTrue(entries.size() == newValuesToLoad.size(),
						"Expected equal number of keys and returned values");
		int i = 0;
		for (VALUE_TYPE entry : entries) {
			cache.put(newValuesToLoad.get(i), entry);
			i++;
		}
	}

	/**
	 * Retrieve a single value, querying the backing collection only if it is not
	 * cached yet.
	 */
	public VALUE_TYPE getValue(String searchName) throws StorageException {
		// containsKey rather than a null check is used because null is cached for items absent
		// from the index.
		if (!cache.containsKey(searchName)) {
			cache.put(searchName, getSingleItem(searchName));
		}

		return cache.get(searchName);
	}

	/**
	 * Retrieves multiple values from the backing collection for the search
	 * paths. Values that are not found will be {@code null} in the
	 * {@code result} list.
	 */
	public List<VALUE_TYPE> getValues(List<String> searchNames)
			throws StorageException {
		// Only keys never seen before are fetched; cached nulls count as seen, so absent items are
		// queried only once.
		List<String> unloadedKeys = new ArrayList<>(
				CollectionUtils.differenceSet(searchNames, cache.keySet()));
		loadValues(unloadedKeys, false);
		List<VALUE_TYPE> values = new ArrayList<VALUE_TYPE>();
		for (String path : searchNames) {
			// Results follow the order of searchNames, and duplicate names yield the same cached
			// value twice.
			values.add(cache.get(path));
		}
		return values;
	}

}
