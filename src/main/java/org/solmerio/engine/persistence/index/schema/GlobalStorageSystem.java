package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The storage system of the global (not project specific) indexes, with helper methods for opening them; the
 * counterpart of the {@link ProjectStorageSystem}. Global indexes are not historized, so they are opened without a
 * history access option.
 */
public class GlobalStorageSystem extends SchemaAwareStorageSystem {

	/** Forwarded constructor. */
	public GlobalStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider) throws StorageException {
		super(storageSystem, storageSystemCacheProvider);
	}

	/** Forwarded constructor. */
	public GlobalStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		super(storageSystem, storageSystemCacheProvider, cacheConfiguration);
	}

	/** Opens the global index of the given class, named by its {@code Index} annotation. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return openGlobalIndex(indexClass, null);
	}
}
