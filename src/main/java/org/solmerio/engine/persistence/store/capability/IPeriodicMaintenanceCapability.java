package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Indicates that a storage system offers a method for running periodic maintenance tasks.
 * See {@link IStorageSystemCapability} for reasoning on the difference regarding {@link IStore}. 
 */
public interface IPeriodicMaintenanceCapability extends IStorageSystemCapability {

	/** Performs maintenance on the underlying stores of this storage system. */
	void performMaintenance(ICancelable token) throws StorageException;

}
