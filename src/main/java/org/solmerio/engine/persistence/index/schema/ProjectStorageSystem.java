package org.solmerio.engine.persistence.index.schema;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jspecify.annotations.Nullable;

/**
 * A special {@link IStorageSystem} class that has some helper methods to help
 * initializing typed project indexes.
 */
public class ProjectStorageSystem extends SchemaAwareStorageSystem {

	/** Forwarded constructor */
	public ProjectStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider) throws StorageException {
		super(storageSystem, storageSystemCacheProvider);
	}

	/** Forwarded constructor */
	public ProjectStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		super(storageSystem, storageSystemCacheProvider, cacheConfiguration);
	}

	/**
	 * Open a non-parameterized index for the given class.
	 * 
	 * @throws StorageException
	 */
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		// No store name and no decorator are passed, so the index opens under the name derived
		// from its class with plain reads and writes.
		return (T) openIndex(indexClass, null, historyAccessOption, null);
	}

	/**
	 * Open a non-parameterized index for the given class and using an
	 * {@link IStoreDecorator} for reading and writing.
	 * 
	 * @throws StorageException
	 */
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption, @Nullable IStoreDecorator decorator)
			throws StorageException {
		// The cast is unchecked; the returned index is assumed to be an instance of the requested
		// class.
		return (T) openIndex(indexClass, null, historyAccessOption, decorator);
	}

	/**
	 * Open a parameterized index for an index class and store name.
	 * 
	 * @throws StorageException
	 */
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass,
			String indexName, @Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		// The given name selects which store backs this index, so several indexes of one class can
		// coexist under different names.
		return (T) openIndex(indexClass, indexName, historyAccessOption, null);
	}

	/**
	 * Opens all indexes assignable to the given index class. Unlike other
	 * open* methods, this method does not have a store name parameter. Rather,
	 * it opens all matching indexes in the schema and returns them in a map
	 * keyed by their store names.
	 * 
	 * @throws StorageException
	 */
	public <T extends IProjectIndexWithDynamicName> Map<String, T> openProjectIndexes(Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// A schema with no matching entries yields an empty map rather than null.
		Map<String, T> result = new HashMap<>();
		IndexSchema schema = getSchema();
		for (String storeName : schema.getEntryNames()) {
			// Each entry's index class is created from the schema, so only stores whose class is a
			// subtype of the requested class are opened and others are skipped.
			Class<?> entryClass = schema.getEntry(storeName).createIndexClass();
			if (indexClass.isAssignableFrom(entryClass)) {
				// asSubclass cannot fail here because assignability was just checked; each match
				// is opened by its own store name as a dynamically named index.
				result.put(storeName,
						openProjectIndex(entryClass.asSubclass(indexClass), storeName, historyAccessOption));
			}
		}
		return result;
	}

}
