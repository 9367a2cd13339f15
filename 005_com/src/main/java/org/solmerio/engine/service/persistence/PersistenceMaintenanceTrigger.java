/*
 * Runs the root storage system's periodic maintenance, with the trigger's logger, as a privileged
 * trigger; if the storage lacks that capability, execute does nothing.
 */
package org.solmerio.engine.service.persistence;

import java.util.Optional;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;

/** Maintenance trigger that runs on the persistence layer */
public class PersistenceMaintenanceTrigger extends PrivilegedTriggerBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws StorageException {
		// An empty Optional means the storage has no periodic maintenance support, which is not
		// treated as an error.
		Optional<IPeriodicMaintenanceCapability> maintenanceCapability = rootStorageSystemProvider
				.getCapability(IPeriodicMaintenanceCapability.class);
		if (maintenanceCapability.isPresent()) {
			maintenanceCapability.get().performMaintenance(getLogger());
		}
	}

}
