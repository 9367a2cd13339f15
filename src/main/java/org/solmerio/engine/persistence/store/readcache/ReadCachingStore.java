/*
 * Serves single and batch reads from a per-store cache that also remembers absent keys, falling
 * back to the delegate on a miss and caching what it returns, including null. Every write or
 * removal drops the affected entries both before and after forwarding to the delegate. Callers
 * always receive copies, so changing a returned array never alters cached bytes.
 */
package org.solmerio.engine.persistence.store.readcache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Store used by the {@link ReadCachingStorageSystem}. Caches reads and invalidates them on write operations.
 */
/* package */ class ReadCachingStore extends DelegatingStore {

	/** The cache used for this store. */
	private final ICache<byte[], byte[]> cache;

	/** Number of hits. */
	private final LongAdder hitCount = new LongAdder();

	/** Number of misses. */
	private final LongAdder missCount = new LongAdder();

	public ReadCachingStore(IStore store, ICache<byte[], byte[]> cache) {
		super(store);
		this.cache = cache;
	}

	@VisibleForTesting
	void clearReference(byte[] key) {
		invalidateCache(key);
	}

	@Override
	public byte[] get(byte @NonNull [] key) throws StorageException {
		byte[] value;
		// A non-null wrapper holding null means the key is known to be absent, so a cached absence
		// counts as a hit without asking the delegate.
		ICache.CacheValue<byte[]> cacheValue = cache.get(key);
		if (cacheValue != null) {
			hitCount.increment();
			value = cacheValue.value();
		} else {
			missCount.increment();
			value = super.get(key);
			cache.put(key, value);
		}

		// Cached and freshly loaded values are copied alike, because on a miss the same array was
		// just put into the cache.
		return safeCloneArray(value);
	}

	private static byte[] safeCloneArray(byte[] array) {
		if (array == null) {
			return null;
		}
		return array.clone();
	}

	@Override
	public List<byte[]> get(List<byte @NonNull []> keys) throws StorageException {
		List<byte[]> result = new ArrayList<>();
		List<byte[]> missingKeys = new ArrayList<>();
		List<Integer> missingIndexes = new ArrayList<>();

		for (int i = 0; i < keys.size(); i++) {
			ICache.CacheValue<byte[]> cacheValue = cache.get(keys.get(i));
			if (cacheValue != null) {
				result.add(safeCloneArray(cacheValue.value()));
			} else {
				result.add(null);
				missingKeys.add(keys.get(i));
				missingIndexes.add(i);
			}
		}

		// Statistics count whole calls: three keys with one uncached adds one miss, not one hit
		// and one miss, and the delegate is asked for just that single key.
		if (missingKeys.isEmpty()) {
			hitCount.increment();
		} else {
			missCount.increment();
			List<byte[]> missingValues = super.get(missingKeys);

			for (int i = 0; i < missingKeys.size(); i++) {
				// missingIndexes maps position i of the delegate's answer back to the caller's
				// slot, relying on the delegate returning values in request order.
				result.set(missingIndexes.get(i), safeCloneArray(missingValues.get(i)));

				cache.put(missingKeys.get(i), missingValues.get(i));
			}
		}
		return result;
	}

	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		// Invalidation comes before the write, so a failed write still leaves no stale entry, and
		// again after it, so an old value that a concurrent read cached in between is dropped.
		invalidateCache(key);
		super.remove(key);
		invalidateCache(key);
	}

	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		invalidateCache(keys);
		super.remove(keys);
		invalidateCache(keys);
	}

	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		// Keys matching a byte prefix are not tracked, so all of this store's entries are dropped
		// instead, before and after the write as with single removals.
		invalidateFullCache();
		super.removeByPrefix(prefix);
		invalidateFullCache();
	}

	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		invalidateCache(key);
		super.put(key, value);
		invalidateCache(key);
	}

	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		invalidateCache(keysValues.extractFirstList());
		super.put(keysValues);
		invalidateCache(keysValues.extractFirstList());
	}

	private void invalidateCache(byte[] key) {
		cache.remove(key);
	}

	private void invalidateCache(List<byte[]> keys) {
		cache.remove(keys);
	}

	/* package */ void invalidateFullCache() {
		cache.removeAll();
	}

	/** Provides cache statistics. */
	public String getHitAndMissStatistics() {
		// Each LongAdder prints its current sum, read without a lock, so the two numbers may come
		// from slightly different moments.
		return "Hits: " + hitCount + ", Misses: " + missCount;
	}
}
