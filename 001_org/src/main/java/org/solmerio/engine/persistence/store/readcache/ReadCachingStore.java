package org.solmerio.engine.persistence.store.readcache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that caches values once they're read.
 */
public class ReadCachingStore extends DelegatingStore {

	/**
	 * Map that stores the intersection of the cached key-value mappings of the
	 * StorageSystem and the keys used for getting.
	 */
	private final Map<ByteArrayWrapper, byte[]> cache = new HashMap<ByteArrayWrapper, byte[]>();

	/**
	 * Number of hits. Note: Not thread safe, but we're not interested in fully
	 * correct numbers.
	 */
	private int hitCount = 0;

	/**
	 * Number of misses. Note: Not thread safe, but we're not interested in
	 * fully correct numbers.
	 */
	private int missCount = 0;

	/** Constructor */
	public ReadCachingStore(IStore delegateStore) {
		super(delegateStore);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		// byte[] compares by identity, so the key is wrapped to compare by content.
		ByteArrayWrapper keyW = new ByteArrayWrapper(key);
		byte[] value;

		synchronized (cache) {
			// containsKey rather than a null check: a key missing in the delegate is cached as
			// null and not fetched again. The cache has no size bound, and entries leave only
			// through writes and removals.
			if (cache.containsKey(keyW)) {
				// Key has already been requested - simply return cached value
				hitCount++;
			} else {
				// Key is new - get value from delegate store and cache it
				missCount++;
				// The delegate is read while the lock is held, so concurrent misses run one after
				// another.
				cache.put(keyW, super.get(key));
			}

			// Callers get a copy, so changing the returned array never alters the cached value.
			value = safeCloneArray(cache.get(keyW));
		}

		return value;
	}

	/**
	 * Clones the array, making sure that <code>null</code> is handled
	 * appropriately.
	 */
	private static byte[] safeCloneArray(byte[] value) {
		return (value == null) ? null : value.clone();
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> collectedValues = new ArrayList<byte[]>();
		List<byte[]> missingKeys = new ArrayList<byte[]>();
		List<Integer> missingIndexes = new ArrayList<Integer>();

		synchronized (cache) {
			for (int i = 0; i < keys.size(); i++) {
				ByteArrayWrapper keyW = new ByteArrayWrapper(keys.get(i));
				if (cache.containsKey(keyW)) {
					// Key has already been requested - add cached value
					collectedValues.add(safeCloneArray(cache.get(keyW)));
				} else {
					// Key is new - put null and remember missing values
					collectedValues.add(null);
					missingKeys.add(keys.get(i));
					missingIndexes.add(i);
				}
			}

			// Counts one hit or one miss per call, whatever the number of keys.
			if (missingKeys.isEmpty()) {
				// All requested values have been requested before - cache hit
				hitCount++;
			} else {

				// Key is new - get value from delegate store and cache it
				missCount++;
				// One delegate call fetches all misses, and missingIndexes maps each result back
				// to its position. For example, keys [a, b, c] with only b uncached give
				// missingIndexes [1].
				List<byte[]> missingValues = super.get(missingKeys);
				for (int i = 0; i < missingKeys.size(); i++) {
					collectedValues.set(missingIndexes.get(i),
							safeCloneArray(missingValues.get(i)));
					cache.put(new ByteArrayWrapper(missingKeys.get(i)),
							missingValues.get(i));
				}
			}
		}

		return collectedValues;
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		// Invalidation comes before the write, so a failed write still leaves no stale entry, and
		// again after it, so an old value that a concurrent read cached in between is dropped.
		invalidateCache(key);
		super.remove(key);
		invalidateCache(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		invalidateCache(keys);
		super.remove(keys);
		invalidateCache(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		// Clears every entry rather than matching cached keys against the prefix.
		invalidateFullCache();
		super.removeByPrefix(prefix);
		invalidateFullCache();
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		invalidateCache(key);
		super.put(key, value);
		invalidateCache(key);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues)
			throws StorageException {
		invalidateCache(keysValues.extractFirstList());
		super.put(keysValues);
		invalidateCache(keysValues.extractFirstList());
	}

	/** Removes the given key from the cache. */
	private void invalidateCache(byte[] key) {
		synchronized (cache) {
			cache.remove(new ByteArrayWrapper(key));
		}
	}

	/** Removes the given keys from the cache. */
	private void invalidateCache(List<byte[]> keys) {
		synchronized (cache) {
			for (byte[] key : keys) {
				cache.remove(new ByteArrayWrapper(key));
			}
		}
	}

	/** Empty cache */
	/* package */ void invalidateFullCache() {
		synchronized (cache) {
			cache.clear();
		}
	}
	
	/** Gets statistics showing how often the cache was used. */
	public String getHitAndMissStatistics() {
		return "Hits: " + hitCount + ", Misses: " + missCount;
	}

}
