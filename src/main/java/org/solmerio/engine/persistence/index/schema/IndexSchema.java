package org.solmerio.engine.persistence.index.schema;

import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.crypto.EncryptingStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.engine.persistence.index.Index;

/**
 * The schema of a storage system: the {@link SchemaEntry} of each store, by store name. The schema is stored in the
 * {@link MetaIndex} of the storage system.
 */
@IndexValueClass
public class IndexSchema implements MetaIndex.IMetaIndexEntry {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The entries by store name. */
	private final TreeMap<String, SchemaEntry> entries = new TreeMap<>();

	/**
	 * Decorates the stores opened with {@link #applyStoreOptions} while it is set (e.g. to record the changes of an
	 * index during a trigger run); {@code null} if none. Not stored with the schema.
	 */
	private transient @Nullable IStoreDecorator decorator;

	/**
	 * Loads the schema of the given storage system, using the given cache. Returns {@code null} if the storage system
	 * has no schema.
	 */
	public static @Nullable IndexSchema load(IStorageSystem storageSystem,
			SynchronizedCacheAccess<IndexSchemaCache> cacheAccess) throws StorageException {
		return cacheAccess.getOrUpdate(cache -> {
			IndexSchema schema = cache.getCachedSchema();
			if (schema == null) {
				schema = new MetaIndex(storageSystem.openStore(MetaIndex.NAME)).getValue(IndexSchema.class);
				if (schema != null) {
					cache.setCachedSchema(schema);
				}
			}
			return schema;
		});
	}

	/** Sets the entry of the store with the given name, replacing an existing one. */
	public void updateWithSchemaEntry(String storeName, SchemaEntry entry) {
		entries.put(storeName, entry);
	}

	/** Returns the names of all stores of the schema, sorted. */
	public Set<String> getEntryNames() {
		return CollectionUtils.asUnmodifiable(entries.keySet());
	}

	/** Returns the entry of the store with the given name, or {@code null} if the schema has no such store. */
	public @Nullable SchemaEntry getEntry(String storeName) {
		return entries.get(storeName);
	}

	/** Loads the schema of the given storage system (without caching). Returns {@code null} if it has none. */
	public static @Nullable IndexSchema load(IStorageSystem storageSystem) throws StorageException {
		return new MetaIndex(storageSystem.openStore(MetaIndex.NAME)).getValue(IndexSchema.class);
	}

	/** Stores this schema in the {@link MetaIndex} of the given storage system, replacing a stored one. */
	public void save(IStorageSystem storageSystem) throws StorageException {
		new MetaIndex(storageSystem.openStore(MetaIndex.NAME)).setValue(this, IndexSchema.class);
	}

	/** Sets the entry of the store with the given name (same as {@link #updateWithSchemaEntry}). */
	public void updateEntry(String storeName, SchemaEntry entry) {
		updateWithSchemaEntry(storeName, entry);
	}

	/**
	 * Sets the entry of the index with the given class, under the name and with the storage options of its
	 * {@link Index} annotation.
	 */
	public void updateProjectEntry(Class<?> indexClass) {
		Index annotation = indexClass.getAnnotation(Index.class);
		updateWithSchemaEntry(annotation.name(), new SchemaEntry(indexClass, annotation));
	}

	/**
	 * Sets the decorator applied to the stores opened with {@link #applyStoreOptions} from now on, or removes it
	 * ({@code null}). As the schema is shared by the users of a storage system, it should be removed right after the
	 * stores it is meant for have been opened.
	 */
	public void setDecorator(@Nullable IStoreDecorator decorator) {
		this.decorator = decorator;
	}

	/** Returns whether a decorator is set (see {@link #setDecorator(IStoreDecorator)}). */
	public boolean hasDecorator() {
		return decorator != null;
	}

	/** Returns whether the given storage system has a schema. */
	public static boolean hasSchema(IStorageSystem storageSystem) throws StorageException {
		return load(storageSystem) != null;
	}

	/**
	 * Wraps the given store of the storage system as the options of its schema entry ask for: encryption
	 * ({@link EStorageOption#ENCRYPTED}; not again for a store its storage system already encrypts, as the
	 * {@link org.solmerio.engine.persistence.store.crypto.AutoEncryptingStorageSystemProvider}'s do) and compression ({@link EStorageOption#COMPRESSED}) of the values and, unless raw
	 * access is requested, the view of a historized store at the
	 * given history access option and the {@link #setDecorator(IStoreDecorator) decorator}. The raw access (e.g. for
	 * reading the commits of a branched store) sees the stored entries with their values decrypted and decompressed.
	 *
	 * @param historyAccessOption
	 *            the state of a historized store that is accessed; required for historized stores unless raw access is
	 *            requested, ignored otherwise.
	 */
	public IStore applyStoreOptions(SchemaEntry entry, IStore store, boolean rawAccess,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		if (EncryptedStorageHandler.isEncrypted(entry) && !(store instanceof EncryptingStore)) {
			store = new EncryptingStore(store);
		}
		if (entry.usesOption(EStorageOption.COMPRESSED)) {
			store = new CompressingStore(store);
		}
		if (rawAccess) {
			return store;
		}
		if (entry.isHistorized()) {
			if (historyAccessOption == null) {
				throw new StorageException(
						"The historized store of index " + entry.getIndexClass() + " needs a history access option");
			}
			store = historyAccessOption.createStore(store, entry);
		}
		if (decorator != null) {
			store = decorator.decorate(store);
		}
		return store;
	}
}
