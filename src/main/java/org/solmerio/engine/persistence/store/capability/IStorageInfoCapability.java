package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Indicates that a storage system offers monitoring techniques to get information about its stores and their contents.
 * See {@link IStorageSystemCapability} for reasoning on the difference regarding {@link IStore}. 
 */
public interface IStorageInfoCapability extends IStorageSystemCapability {

	/** Returns information about storage in the form of a JSON string */
	String getStorageInfo() throws StorageException;
	
}
