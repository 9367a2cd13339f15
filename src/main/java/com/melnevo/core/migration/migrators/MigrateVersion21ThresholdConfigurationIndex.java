/*
 * Binds the last-change-tracking value index migration inherited from its base class to storage
 * version 21, which the class comment ties to the threshold configuration index.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migrates {@link EStorageSystemVersion#STORAGE_SYSTEM_V21} new threshold configuration index.
 */
public class MigrateVersion21ThresholdConfigurationIndex extends MigrateLastChangeTrackingValueIndexBase {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V21;
	}

}
