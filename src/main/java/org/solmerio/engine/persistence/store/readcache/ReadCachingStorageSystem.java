package org.solmerio.engine.persistence.store.readcache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.StreamSupport;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Store that uses read caching on top of another store. Caffeine backed. */
public class ReadCachingStorageSystem extends DelegatingStorageSystemBase {

	/** The cache used by the complete storage system, shared by the stores. */
	private final Cache<CacheKey, ICache.CacheValue<byte[]>> cache;

	/** Supplies monotonically increasing ints, needed to generate unique cache key prefixes. */
	private final AtomicInteger prefixSupplier = new AtomicInteger();

	/** Tracks all open stores. Used for removal operations. Needs synchronized access. */
	private final Map<String, ReadCachingStore> openStores = new HashMap<>();

	public ReadCachingStorageSystem(IStorageSystem delegateStorageSystem, long maximumCacheSize) {
		super(delegateStorageSystem);

		CCSMAssert.isTrue(maximumCacheSize > 0, () -> String.format("Expected \"%s\" (%d) to be positive", "maximumCacheSize", maximumCacheSize));

		this.cache = buildCache(maximumCacheSize);
	}

	@SuppressWarnings("unchecked")
	private static Cache<CacheKey, ICache.CacheValue<byte[]>> buildCache(long maximumCacheSize) {
		// Soft values let the garbage collector reclaim entries under memory pressure; the double
		// cast is needed because newBuilder() is typed as Object keys and values.
		Caffeine<CacheKey, ICache.CacheValue<byte[]>> rootBuilder = (Caffeine<CacheKey, ICache.CacheValue<byte[]>>) (Caffeine<?, ?>) Caffeine.newBuilder().softValues();
		// Long.MAX_VALUE means no size bound, so no weigher is installed and only soft references
		// limit the cache.
		if (maximumCacheSize != Long.MAX_VALUE) {
			rootBuilder = rootBuilder
					.maximumWeight(maximumCacheSize)
					.weigher((key, value) -> key.key.length + Optional.ofNullable(value.value()).map(v -> v.length).orElse(0));
		}
		return rootBuilder.build();
	}

	@Override
	public IStore openStore(String name) throws StorageException {
		synchronized (openStores) {
			ReadCachingStore store = openStores.get(name);
			if (store == null) {
				// Each store gets a fresh prefix once and is then reused, so repeated opens of one
				// name share cached entries.
				store = new ReadCachingStore(super.openStore(name), createNewStoreSpecificCache());
				openStores.put(name, store);
			}
			return store;
		}
	}

	@Override
	public void removeStore(String storeName) throws StorageException {
		// The removed store is invalidated outside the lock so that the cache scan does not block
		// other opens.
		ReadCachingStore removed;
		synchronized (openStores) {
			removed = openStores.remove(storeName);
		}
		if (removed != null) {
			removed.invalidateFullCache();
		}

		super.removeStore(storeName);
	}

	/**
	 * Gets statistics about the current cache utilization. Only for the current moment in time and all open stores
	 * of this storage system.
	 */
	public String getHitAndMissStatistics() {
		synchronized (openStores) {
			StringBuilder builder = new StringBuilder();
	
			openStores.forEach(
					(storeName, store) -> {
						builder.append(storeName).append(": ").append(store.getHitAndMissStatistics()).append("\n");
					});
	
			return builder.toString();
		}
	}

	/**
	 * Creates a new cache that caches its values in the {@link #cache} of this store system. The keys of the cache
	 * are prefixed using a fresh prefix, which makes them distinct from the keys of other stores on the same store
	 * system.
	 */
	private ICache<byte[], byte[]> createNewStoreSpecificCache() {
		// Prefixes are never reused, so entries left from a removed store can never match keys of
		// a later store.
		int prefix = prefixSupplier.getAndIncrement();

		return new ICache<byte[], byte[]>() {
			private @NonNull CacheKey getCombinedKey(byte[] key) {
				return new CacheKey(prefix, key);
			}

			@Override
			public ICache.@Nullable CacheValue<byte[]> get(byte @NonNull [] key) {
				return cache.getIfPresent(getCombinedKey(key));
			}

			@Override
			public void put(byte @NonNull [] key, byte @Nullable [] value) {
				// The key is copied because it is kept inside the cache key; a caller that later
				// mutated its array would otherwise change the stored key's hash and equality.
				cache.put(getCombinedKey(key.clone()), new ICache.CacheValue<>(value));
			}

			@Override
			public void remove(byte @NonNull [] key) {
				cache.invalidate(getCombinedKey(key));
			}

			@Override
			public void remove(@NonNull Iterable<byte @NonNull []> keys) {
				cache.invalidateAll(
						StreamSupport
								.stream(keys.spliterator(), false)
								.map(this::getCombinedKey)
								::iterator);
			}

			@Override
			public void removeAll() {
				// This scans every entry of the shared cache, so its cost grows with the whole
				// cache and not only with this store's entries.
				cache.asMap().keySet().removeIf(cacheKey -> cacheKey.prefix == prefix);
			}
		};
	}

	/** Cache key, combining the store-specific prefix with the key within the store. */
	private record CacheKey(int prefix, byte[] key) {
		/**
		 * Record equality would compare array identity, so equals and hashCode are overridden to
		 * compare contents.
		 */
		private CacheKey {
			CCSMAssert.isNotNull(key, () -> String.format("Expected \"%s\" to be not null", "key"));
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CacheKey)) {
				return false;
			}
			CacheKey o = (CacheKey) obj;
			return prefix == o.prefix && Arrays.equals(key, o.key);
		}

		@Override
		public int hashCode() {
			int result = Integer.hashCode(prefix);
			result = 31 * result + Arrays.hashCode(key);
			return result;
		}

		@Override
		public String toString() {
			return prefix + ":" + StringUtils.encodeAsHex(key);
		}
	}
}
