package org.solmerio.engine.persistence.cache;

/** Configures the caching behavior in {@link StorageCacheProvider}s. */
public record StorageCacheConfiguration(
		/** Whether indexing WRITE operations should be cached. */
		boolean cacheIndices,

		/** Whether access options for the history should be cached. */
		boolean cacheHistoryAccessOptions,

		/** The maximum store cache size within a single index. */
		long maximumStoreCacheSize) {

	/** Default configuration to disable all caching. */
	public static final StorageCacheConfiguration NO_CACHING = new StorageCacheConfiguration(false, false, 0);

	/** Default configuration to use all optional caches with an unbounded store cache size. */
	public static final StorageCacheConfiguration FULL_CACHING = new StorageCacheConfiguration(true, true,
			Long.MAX_VALUE);
}
