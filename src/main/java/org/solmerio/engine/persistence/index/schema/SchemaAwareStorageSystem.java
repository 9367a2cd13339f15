package org.solmerio.engine.persistence.index.schema;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.IndexCreator;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.readcache.ReadCachingStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;

/**
 * Storage system that opens indexes according to the {@link IndexSchema} of the storage system: the store of an index
 * is wrapped as the options of its schema entry ask for (see
 * {@link IndexSchema#applyStoreOptions(SchemaEntry, IStore, boolean, HistoryAccessOption)}), gets an abbreviator if it
 * abbreviates strings, and is then handed to the index class.
 */
public class SchemaAwareStorageSystem extends DelegatingStorageSystemBase {

	/** The caches bound to this storage system. */
	private final StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider;

	/** The schema used instead of the one stored in the storage system; {@code null} to use the stored one. */
	private final @Nullable IndexSchema fixedSchema;

	/**
	 * Whether opened indexes are kept and handed out again when the same index is opened with the same history access
	 * option (except for write access). Together with caching the reads of the stores, an index opened once is not read
	 * from disk again.
	 */
	protected final boolean shouldCacheIndexes;

	/** The opened indexes by index class, store name and history access option (if {@link #shouldCacheIndexes}). */
	private final Map<List<Object>, IStorageIndex> cachedIndexes = new HashMap<>();

	/** Creates the storage system without store caching. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider) throws StorageException {
		this(storageSystem, storageSystemCacheProvider, StorageCacheConfiguration.NO_CACHING);
	}

	/**
	 * Creates the storage system. If the configuration gives a positive maximum store cache size, reads of the stores
	 * are cached up to that size; if it caches indices, opened indexes are reused (see {@link #shouldCacheIndexes}).
	 */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		this(storageSystem, storageSystemCacheProvider, cacheConfiguration, null);
	}

	/** Constructor. */
	private SchemaAwareStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			StorageCacheConfiguration cacheConfiguration, @Nullable IndexSchema fixedSchema) {
		super(wrapWithReadCache(storageSystem, cacheConfiguration));
		this.storageSystemCacheProvider = storageSystemCacheProvider;
		this.shouldCacheIndexes = cacheConfiguration.cacheIndices();
		this.fixedSchema = fixedSchema;
	}

	/**
	 * Creates the storage system without store caching and with caches (e.g. of the schema) of its own, which are not
	 * shared with other instances.
	 */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem) throws StorageException {
		this(storageSystem, StorageCacheRegistry.createStandaloneCacheProvider());
	}

	/**
	 * Creates the storage system with caches of its own.
	 *
	 * @param readCachingMode
	 *            if true, the reads of the stores are cached and opened indexes are reused, so an index opened once is
	 *            not read from disk again (at the cost of memory).
	 */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, boolean readCachingMode) throws StorageException {
		this(storageSystem, StorageCacheRegistry.createStandaloneCacheProvider(),
				readCachingMode ? StorageCacheConfiguration.FULL_CACHING : StorageCacheConfiguration.NO_CACHING);
	}

	/**
	 * Creates the storage system with caches of its own that uses the given schema instead of the one stored in the
	 * storage system (e.g. a schema adjusted during a migration).
	 */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, IndexSchema schema) {
		this(storageSystem, StorageCacheRegistry.createStandaloneCacheProvider(), StorageCacheConfiguration.NO_CACHING,
				schema);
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
		if (fixedSchema != null) {
			return fixedSchema;
		}
		IndexSchema schema = IndexSchema.load(delegateStorageSystem,
				storageSystemCacheProvider.getCacheAccess(IndexSchemaCache.class));
		if (schema == null) {
			throw new SchemaNotFoundException("No index schema found in storage system " + getStorageSystemId());
		}
		return schema;
	}

	/** Returns whether the schema of this storage system has a store with the given name. */
	public boolean hasIndex(String indexName) {
		try {
			return getSchema().getEntry(indexName) != null;
		} catch (StorageException e) {
			// without a readable schema, there is no index
			return false;
		}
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
	 * Opens the index of the given class on the store with the given name (see
	 * {@link #openIndex(Class, String, HistoryAccessOption, IStoreDecorator)}).
	 */
	public <T extends IStorageIndex> T openIndex(String indexName, Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return indexClass.cast(openIndex(indexClass, indexName, historyAccessOption, null));
	}

	/**
	 * Opens the index of the given class (an {@link IStorageIndex}) on the store with the given name or, if none is
	 * given, the name of the {@code Index} annotation of the class (see
	 * {@link #openIndex(Class, String, HistoryAccessOption, IStoreDecorator)}).
	 */
	public <T extends IndexBase> T openIndexInternal(Class<T> indexClass, Optional<String> indexName,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		if (!IStorageIndex.class.isAssignableFrom(indexClass)) {
			throw new StorageException("Index class " + indexClass.getName() + " is no storage index");
		}
		return indexClass.cast(openIndex(indexClass.asSubclass(IStorageIndex.class), indexName.orElse(null),
				historyAccessOption, null));
	}

	/**
	 * Opens an index of the given class.
	 *
	 * @param indexName
	 *            the name of the store of the index; if {@code null}, the name of the {@code Index} annotation of the
	 *            class is used.
	 * @param historyAccessOption
	 *            the state accessed in a historized store; required for historized stores, ignored for others.
	 * @param decorator
	 *            decorates the store before it is handed to the index (may be {@code null}); applied after the
	 *            decorator set in the schema (see {@link IndexSchema#setDecorator(IStoreDecorator)}).
	 */
	public IStorageIndex openIndex(Class<? extends IStorageIndex> indexClass, @Nullable String indexName,
			@Nullable HistoryAccessOption historyAccessOption, @Nullable IStoreDecorator decorator)
			throws StorageException {
		String storeName = indexName;
		if (storeName == null) {
			storeName = IStorageIndex.getIndexAnnotation(indexClass).name();
		}
		IndexSchema schema = getSchema();
		SchemaEntry entry = schema.getEntry(storeName);
		if (entry == null) {
			throw new SchemaNotFoundException("The index schema contains no store " + storeName);
		}

		boolean cacheable = shouldCacheIndexes && decorator == null && !schema.hasDecorator()
				&& (historyAccessOption == null || !historyAccessOption.isWriteMode());
		List<Object> cacheKey = Arrays.asList(indexClass, storeName, historyAccessOption);
		if (cacheable) {
			synchronized (cachedIndexes) {
				IStorageIndex cachedIndex = cachedIndexes.get(cacheKey);
				if (cachedIndex != null) {
					return cachedIndex;
				}
			}
		}

		IStore store = schema.applyStoreOptions(entry, openStore(storeName), false, historyAccessOption);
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
		if (cacheable) {
			synchronized (cachedIndexes) {
				cachedIndexes.put(cacheKey, index);
			}
		}
		return index;
	}

	/**
	 * Opens the store with the given name of the given storage system, after checking that its schema entry exists and
	 * belongs to the given index class, and wraps it as the options of the entry ask for (see
	 * {@link IndexSchema#applyStoreOptions(SchemaEntry, IStore, boolean, HistoryAccessOption)}).
	 *
	 * @throws SchemaNotFoundException
	 *             if the schema has no such store.
	 * @throws StorageException
	 *             if the store belongs to another index class.
	 */
	public static IStore openStoreChecked(String storeName, Class<?> indexClass,
			SchemaAwareStorageSystem storageSystem, boolean rawAccess,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		IndexSchema schema = storageSystem.getSchema();
		SchemaEntry entry = schema.getEntry(storeName);
		if (entry == null) {
			throw new SchemaNotFoundException("The index schema contains no store " + storeName);
		}
		Class<?> storeIndexClass = entry.createIndexClass();
		if (!indexClass.isAssignableFrom(storeIndexClass)) {
			throw new StorageException("Store " + storeName + " belongs to index " + storeIndexClass.getName()
					+ ", not to " + indexClass.getName());
		}
		return schema.applyStoreOptions(entry, storageSystem.openStore(storeName), rawAccess, historyAccessOption);
	}
}
