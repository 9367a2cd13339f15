/*
 * Deletes stored project option keys ending in :project.duration for storage version 25, using the
 * key removal logic of its base class through the isKeyToBeDeleted predicate.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Removes the no longer used project.duration project options
 */
public class MigrateVersion25RemoveProjectDurationOption extends KeyRemovalMigratorBase {
	@Override
	protected boolean isKeyToBeDeleted(String key) {
		return key.endsWith(":project.duration");
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V25;
	}
}
