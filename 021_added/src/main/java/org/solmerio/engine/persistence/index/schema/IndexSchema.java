package org.solmerio.engine.persistence.index.schema;

import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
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
}
