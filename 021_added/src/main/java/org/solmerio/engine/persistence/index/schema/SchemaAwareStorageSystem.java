package org.solmerio.engine.persistence.index.schema;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.IndexCreator;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.readcache.ReadCachingStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;

/**
 * Storage system that opens indexes according to the {@link IndexSchema} of the storage system: the store of an index
 * is opened through the branching layer if the schema marks it as branched, gets an abbreviator if it abbreviates
 * strings, and is then handed to the index class.
 */
public class SchemaAwareStorageSystem extends DelegatingStorageSystemBase {

	/** The caches bound to this storage system. */
	private final StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider;

	/** Creates the storage system without store caching. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider) throws StorageException {
		this(storageSystem, storageSystemCacheProvider, StorageCacheConfiguration.NO_CACHING);
	}

	/**
	 * Creates the storage system. If the configuration gives a positive maximum store cache size, reads of the stores
	 * are cached up to that size.
	 */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		super(wrapWithReadCache(storageSystem, cacheConfiguration));
		this.storageSystemCacheProvider = storageSystemCacheProvider;
	}

	/**
	 * Creates the storage system without store caching and with caches (e.g. of the schema) of its own, which are not
	 * shared with other instances.
	 */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem) throws StorageException {
		this(storageSystem, StorageCacheRegistry.createStandaloneCacheProvider());
	}

	/** Wraps the storage system with a read cache if the configuration asks for one. */
	private static IStorageSystem wrapWithReadCache(IStorageSystem storageSystem,
			StorageCacheConfiguration cacheConfiguration) {
		if (cacheConfiguration.maximumStoreCacheSize() > 0) {
			return new ReadCachingStorageSystem(storageSystem, cacheConfiguration.maximumStoreCacheSize());
		}
		return storageSystem;
	}

	/**
	 * Returns the schema of this storage system.
	 *
	 * @throws SchemaNotFoundException
	 *             if the storage system has no schema.
	 */
	public IndexSchema getSchema() throws StorageException {
		IndexSchema schema = IndexSchema.load(delegateStorageSystem,
				storageSystemCacheProvider.getCacheAccess(IndexSchemaCache.class));
		if (schema == null) {
			throw new SchemaNotFoundException("No index schema found in storage system " + getStorageSystemId());
		}
		return schema;
	}

	/**
	 * Opens a global index of the given class, named by its {@code Index} annotation (see
	 * {@link #openIndex(Class, String, HistoryAccessOption, IStoreDecorator)}).
	 */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return indexClass.cast(openIndex(indexClass, null, historyAccessOption, null));
	}

	/**
	 * Opens a project index of the given class, named by its {@code Index} annotation (see
	 * {@link #openIndex(Class, String, HistoryAccessOption, IStoreDecorator)}).
	 */
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return indexClass.cast(openIndex(indexClass, null, historyAccessOption, null));
	}

	/**
	 * Opens a project index of the given class whose name is set at run time, with the given store name (see
	 * {@link #openIndex(Class, String, HistoryAccessOption, IStoreDecorator)}).
	 */
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return indexClass.cast(openIndex(indexClass, indexName, historyAccessOption, null));
	}

	/**
	 * Opens an index of the given class.
	 *
	 * @param indexName
	 *            the name of the store of the index; if {@code null}, the name of the {@code Index} annotation of the
	 *            class is used.
	 * @param historyAccessOption
	 *            the commit accessed in a branched store; required for branched stores, ignored for others.
	 * @param decorator
	 *            decorates the store before it is handed to the index (may be {@code null}).
	 */
	public IStorageIndex openIndex(Class<? extends IStorageIndex> indexClass, @Nullable String indexName,
			@Nullable HistoryAccessOption historyAccessOption, @Nullable IStoreDecorator decorator)
			throws StorageException {
		String storeName = indexName;
		if (storeName == null) {
			storeName = IStorageIndex.getIndexAnnotation(indexClass).name();
		}
		SchemaEntry entry = getSchema().getEntry(storeName);
		if (entry == null) {
			throw new SchemaNotFoundException("The index schema contains no store " + storeName);
		}

		IStore store = openStore(storeName);
		if (entry.usesOption(EStorageOption.BRANCHED)) {
			if (historyAccessOption == null) {
				throw new StorageException("The branched store " + storeName + " needs a history access option");
			}
			store = IBranchingLayer.create(store, entry).openStore(historyAccessOption);
		}
		if (entry.usesOption(EStorageOption.ABBREVIATE_STRINGS)) {
			store = new StoreWithAbbreviationSupport(store, new StorageStringAbbreviator(getAbbreviator()));
		}
		if (decorator != null) {
			store = decorator.decorate(store);
		}

		IStorageIndex index = new IndexCreator(storageSystemCacheProvider).createIndex(indexClass, store);
		if (index instanceof IProjectIndexWithDynamicName dynamicNameIndex) {
			dynamicNameIndex.setName(storeName);
		}
		return index;
	}
}
