package com.melnevo.service.admin.compaction;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;

/**
 * Trigger that runs the full database compaction as an automated maintenance job. Only has an effect if the storage
 * system in use supports full compaction.
 */
public class DatabaseCompactionTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		Optional<ICompactionCapability> capability = rootStorageSystemProvider
				.getCapability(ICompactionCapability.class);
		// Unsupported storage is logged as an error instead of failing the maintenance job.
		if (capability.isPresent()) {
			ICompactionCapability compactionCapability = capability.get();
			compactionCapability.runFullCompaction();
		} else {
			LogManager.getLogger()
					.error("The storage system in use does not support full database compaction.");
		}
	}
}
