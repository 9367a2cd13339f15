/*
 * Updates serialized AbapSystemDescription entries through a SerializedClassFieldMigrator working
 * on the entity pool handed in by the base class. Field "exceuteFullSynchronizationAsynchronously"
 * is renamed to "executeFullSynchronizationAsynchronously". A new boolean field,
 * "fetchFromSapSystem", is then added.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;

/**
 * Migrates all {@link com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription} to the new definition. This
 * includes a renamed field as well as adding a new one.
 */
public class MigrateVersion58AbapSystemDescriptor extends SerializedValueMigratorBase {

	private static final String ABAP_SYSTEM_DESCRIPTION_CLASS = "com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription";

	/** Constructor */
	public MigrateVersion58AbapSystemDescriptor() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V58;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		fieldMigrator.renameField(ABAP_SYSTEM_DESCRIPTION_CLASS, "exceuteFullSynchronizationAsynchronously",
				"executeFullSynchronizationAsynchronously");
		// Descriptions migrated here get true for the added field.
		fieldMigrator.addBooleanField(ABAP_SYSTEM_DESCRIPTION_CLASS, "fetchFromSapSystem", true);
	}
}
