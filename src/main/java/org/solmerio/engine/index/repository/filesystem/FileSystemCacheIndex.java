package org.solmerio.engine.index.repository.filesystem;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The index for caching file system contents and change sets.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class FileSystemCacheIndex extends ProjectIndexWithDynamicNameBase {

	/** Name of index as used via annotation. */
	public static final String INDEX_NAME = "fs-cache";

	/** The delimiter for individual entries in a key. */
	private static final String KEY_DELIMITER = "#-#";

	/** Identifies the type of the data entry. */
	private enum EEntryType {

		/** The contents as found in a repository. */
		CACHE_ENTRY,

		/** Changeset for file system revision. */
		CHANGESET,
	}

	/** Constructor. */
	/* package */FileSystemCacheIndex(IStore store) {
		super(store);
	}

	/** Inserts the given content into the store using the given path. */
	private void setValue(String key, Serializable value) throws StorageException {
		store.putWithString(key, StorageUtils.serialize(value));
	}

	/** Load and de-serialize the data stored with the given key. */
	private <T extends Serializable> T getValue(String key) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(key));
	}

	/**
	 * Creates the key prefix for the given base path. Base path et al are required to separate
	 * multiple repositories into distinct areas.
	 */
	private static String createBasePathKeyPrefix(String basePath) {
		// Keys are the entry type name, then the base path, then the delimiter. The trailing
		// delimiter stops a prefix scan for "/a" from also matching entries stored under "/ab".
		return EEntryType.CACHE_ENTRY.toString() + basePath + KEY_DELIMITER;
	}

	/**
	 * Creates the key for the given combination of base path and file path.
	 */
	private static String createFileSystemCacheEntryKey(String basePath, String relativePathToFile) {
		// Example: base path "/src" and file "x/Y.java" give "CACHE_ENTRY/src#-#x/Y.java".
		return createBasePathKeyPrefix(basePath) + relativePathToFile;
	}

	/**
	 * Stores the given {@link FileSystemCacheEntry}.
	 * 
	 * @param basePath
	 *            The base path of the repository.
	 * @param value
	 *            The value to put into the index.
	 */
	void setFileSystemCacheEntry(String basePath, String relativePathToFile, FileSystemCacheEntry value)
			throws StorageException {
		setValue(createFileSystemCacheEntryKey(basePath, relativePathToFile), value);
	}

	/** Stores the given {@link RepositoryChangeSet}. */
	void setChangeSet(RepositoryChangeSet changeSet) throws StorageException {
		// There is only one change set key per store. The branched, revision-scoped store the
		// index is opened on keeps the change sets of different revisions apart.
		setValue(EEntryType.CHANGESET.toString(), changeSet);
	}

	/** Retrieves the stored {@link RepositoryChangeSet}. */
	RepositoryChangeSet getChangeSet() throws StorageException {
		return getValue(EEntryType.CHANGESET.toString());
	}

	/** Retrieves the {@link FileSystemCacheEntry} for the given base path and file path. */
	FileSystemCacheEntry getFileSystemCacheEntry(String basePath, String relativePathToFile) throws StorageException {
		return getValue(createFileSystemCacheEntryKey(basePath, relativePathToFile));
	}

	/**
	 * Returns all {@link FileSystemCacheEntry}s for the given base path.
	 */
	List<FileSystemCacheEntry> getFileSystemCacheEntries(String basePath) throws StorageException {
		// The prefix scan returns key/value pairs. Only the values are deserialized, so each entry
		// must carry its own path for callers to use.
		return CollectionUtils.mapWithException(store.getEntriesStartingWith(createBasePathKeyPrefix(basePath))
				.extractSecondList(), (serializedEntry) -> StorageUtils.deserialize(serializedEntry));
	}

	/** Deletes the {@link FileSystemCacheEntry} for the given base path and file path. */
	void removeFileSystemCacheEntry(String basePath, String relativePathToFile) throws StorageException {
		// Only the entry for this exact base path and file is removed. Entries under other base
		// paths remain.
		store.removeWithString(createFileSystemCacheEntryKey(basePath, relativePathToFile));
	}
}
