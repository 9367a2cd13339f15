/*
 * Binds the last-change-tracking value index migration inherited from its base class to storage
 * version 19, which the class comment ties to the blacklist index.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migrates {@link EStorageSystemVersion#STORAGE_SYSTEM_V19} new blacklist index.
 */
public class MigrateVersion19BlacklistIndex extends MigrateLastChangeTrackingValueIndexBase {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V19;
	}

}
