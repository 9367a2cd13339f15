/*
 * Updates serialized AbapSystemDescription entries with a SerializedClassFieldMigrator working on
 * the entity pool handed in by the base class. It renames one coverage flag and then adds a second
 * boolean flag beside it.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;

/**
 * Migrates the {@link com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription} descriptor. It renames the
 * parameter {@code addTestCoverage} to {@code addTestCoverageInIncrementalExports} and adds a new field
 * {@code addTestCoverageInFullExports}.
 */
public class MigrateVersion61AbapSystemDescriptor extends SerializedValueMigratorBase {

	private static final String ABAP_SYSTEM_DESCRIPTION_CLASS = "com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription";

	/** Constructor */
	public MigrateVersion61AbapSystemDescriptor() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V61;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The rename runs first, so the old coverage setting carries over only into the
		// incremental-exports field. The full-exports field added next starts at false.
		fieldMigrator.renameField(ABAP_SYSTEM_DESCRIPTION_CLASS, "addTestCoverage", "addTestCoverageInIncrementalExports");
		fieldMigrator.addBooleanField(ABAP_SYSTEM_DESCRIPTION_CLASS, "addTestCoverageInFullExports", false);
	}

}
