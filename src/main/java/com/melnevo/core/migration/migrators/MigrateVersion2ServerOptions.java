/*
 * Moves stored AutoBackupOption entities from the com.melnevo.core.backup package to
 * com.melnevo.index.backup for storage version 2 by passing both fully qualified names to
 * renameClass.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * Migrates AutoBackupOption from its old package to its new package.
 */
public class MigrateVersion2ServerOptions extends SerializedValueMigratorBase {
	/** Constructor */
	public MigrateVersion2ServerOptions() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// Only the package part changes; the simple class name stays AutoBackupOption.
		renameClass("com.melnevo.core.backup.AutoBackupOption", "com.melnevo.index.backup.AutoBackupOption",
				entityPool);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V2;
	}
}
