package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Peforms maintenance regularly. Writes progress to the provided logger and
 * ensure the maintenance is only done when it is needed in the future.
 * Implementations must carefully check each step for whether it is needed and
 * avoid bumping all stores to the latest version!
 */
public interface IPeriodicMaintenanceCapability extends IStorageInfoCapability {
	/** Run a maintenance operation to analyse the store */
	void performMaintenance(ILogger logger) throws StorageException;
}
