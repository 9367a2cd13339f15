package org.solmerio.engine.persistence.store.base;

import java.io.File;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for {@link IStorageSystem} implementations, holding the storage system id. Also offers helpers for
 * storage systems on disk.
 */
public abstract class StorageSystemBase implements IStorageSystem {

	/** The id of this storage system. */
	private final int storageSystemId;

	/** Constructor. */
	protected StorageSystemBase(int storageSystemId) {
		this.storageSystemId = storageSystemId;
	}

	/** {@inheritDoc} */
	@Override
	public int getStorageSystemId() {
		return storageSystemId;
	}

	/**
	 * Makes sure the given storage directory exists, creating it (and its parents) if needed.
	 *
	 * @throws StorageException
	 *             if the directory cannot be created or the path denotes a file.
	 */
	public static void ensureStorageDirectoryExists(File directory) throws StorageException {
		if (directory.isDirectory()) {
			return;
		}
		if (directory.exists()) {
			throw new StorageException("Storage directory " + directory + " is not a directory!");
		}
		if (!directory.mkdirs() && !directory.isDirectory()) {
			throw new StorageException("Could not create storage directory " + directory);
		}
	}
}
