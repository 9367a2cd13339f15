package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** Migrates serialized values to take ELanguage class movements into account */
public class MigrateVersion10ScannerRefactorings extends SerializedValueMigratorBase {

	/** Constructor */
	public MigrateVersion10ScannerRefactorings() {
		// Stored values in this version are compressed, so the base must decompress them before
		// reading the entity pool.
		super(true);
	}

	/** Performs the migration on the given entity pool. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// Only the class name changes; serialized field layout is assumed identical between the
		// two packages.
		renameClass("org.solmerio.lib.scanner.ELanguage", "eu.galriro.check.framework.scanner.ELanguage",
				entityPool);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V10;
	}
}
