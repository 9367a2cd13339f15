package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This class is used by the storage system to create indices.
 */
public class IndexCreator {

	private final StorageCacheProvider.StorageSystemCacheProvider cacheProvider;

	public IndexCreator(StorageCacheProvider.StorageSystemCacheProvider cacheProvider) {
		this.cacheProvider = cacheProvider;
	}

	/**
	 * Creates a new index for the given class, constructed with
	 * <ul>
	 * <li>the store alone, if the index is not annotated as one using caches</li>
	 * <li>the store and the accesses to all of its dependent caches defined with {@link IndexWithCache}</li>
	 * </ul>
	 */
	public <T extends IStorageIndex> T createIndex(Class<T> indexClass, IStore store) throws StorageException {
		try {
			IndexWithCache indexWithCache = indexClass.getAnnotation(IndexWithCache.class);
			// Without IndexWithCache, the index class needs a public constructor that takes only
			// IStore.
			if (indexWithCache == null) {
				return indexClass.getConstructor(IStore.class).newInstance(store);
			} else {
				Class<? extends StorageCacheBase>[] cacheClasses = indexWithCache.value();
				// The constructor parameters are IStore followed by one SynchronizedCacheAccess
				// per cache class. For example, two cache classes call a constructor with three
				// parameters, with caches in annotation order.
				Class<?>[] constructorArgumentTypes = new Class[cacheClasses.length + 1];
				Object[] constructorArguments = new Object[cacheClasses.length + 1];
				constructorArgumentTypes[0] = IStore.class;
				constructorArguments[0] = store;
				for (int i = 0; i < cacheClasses.length; i++) {
					constructorArgumentTypes[i + 1] = SynchronizedCacheAccess.class;
					constructorArguments[i + 1] = cacheProvider.getCacheAccess(cacheClasses[i]);
				}
				return indexClass.getConstructor(constructorArgumentTypes).newInstance(constructorArguments);
			}
		} catch (NoSuchMethodException e) {
			throw new StorageException("Failed to create index for class " + indexClass + ". "
					+ "Could not find public constructor Index(IStore) or Index(IStore,SynchronizedCacheAccess).", e);
		} catch (Exception e) {
			throw new StorageException(
					"Failed to create index for class " + indexClass + ". " + "public constructor missing?", e);
		}
	}
}
