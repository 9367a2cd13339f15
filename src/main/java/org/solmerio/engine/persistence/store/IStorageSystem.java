package org.solmerio.engine.persistence.store;

import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviator;

/** Interface for a storage system which contains one or several stores. */
public interface IStorageSystem {

	/**
	 * Opens a store with the given name. If no such store exists, it is created.
	 */
	IStore openStore(String storeName) throws StorageException;

	/** Removes the store with the given name. */
	void removeStore(String name) throws StorageException;

	/**
	 * Releases the resources held by this storage system. By default there are none, as they belong to the provider of
	 * the storage system.
	 */
	default void close() throws StorageException {
		// nothing to release
	}

	/** Returns an integer identifying this storage system. */
	int getStorageSystemId();

	/** Returns an abbreviator (and inverse counter part) for this storage. */
	default IStorageAbbreviator getAbbreviator() {
		// A new abbreviator is created on every call, bound to this storage system.
		return new StorageAbbreviator(this);
	}

}
