package org.solmerio.engine.persistence.store.readcache;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Cache interface.
 * <p>
 * Needed for wrapping libraries like Caffeine with our own version.
 */
/* package */ interface ICache<K, V> {

	/** Gets a value, returns null if it is not present. */
	@Nullable
	CacheValue<V> get(@NonNull K key);

	/** Puts a value into the cache. */
	void put(@NonNull K key, @Nullable V value);

	/** Removes a key. */
	void remove(@NonNull K key);

	/** Removes a list of keys. */
	void remove(@NonNull Iterable<@NonNull K> keys);

	/** Removes all keys from the cache. */
	void removeAll();

	/**
	 * A value wrapper, needed to distinguish between a map that does not store a key and a map that stores a key,
	 * but with the value null.
	 */
	/* package */ record CacheValue<V>(@Nullable V value) {}
}
