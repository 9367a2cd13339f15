package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Indicates that a storage system offers a method for forcing a compaction.
 * See {@link IStorageSystemCapability} for reasoning on the difference regarding {@link IStore}. 
 */
public interface ICompactionCapability extends IStorageSystemCapability {

	/** Runs a full compaction of all the underlying stores of the storage system. */
	void runFullCompaction() throws StorageException;
	
}
