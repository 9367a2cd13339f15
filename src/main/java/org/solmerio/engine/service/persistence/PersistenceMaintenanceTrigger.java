package org.solmerio.engine.service.persistence;

import java.util.Optional;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;

/**
 * Maintenance trigger which performs periodic maintenance operations on the
 * root storage system, if the storage system supports it.
 */
public class PersistenceMaintenanceTrigger extends MaintenanceTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		Optional<IPeriodicMaintenanceCapability> maintenanceCapability = rootStorageSystemProvider
				.getCapability(IPeriodicMaintenanceCapability.class);

		if (maintenanceCapability.isPresent()) {
			// Maintenance triggers are not canceled, so the maintenance runs to its end.
			maintenanceCapability.get().performMaintenance(ICancelable.neverCanceled());
		}
	}
}
