/*
 * Lower-cases every user name in the "userNames" hash set of each serialized user group root
 * object. SerializationMigrationUtils.transformStringsInHashSet applies the given transformation
 * to the strings of the set that each entity references.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;

/**
 * Migrator that converts the user names of all user groups to lower case.
 */
public class MigrateVersion3UserGroups extends SerializedValueMigratorBase {

	/** Constructor */
	public MigrateVersion3UserGroups() {
		super(false);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {

		for (SerializedObject entity : entityPool.getRootEntities(SerializedObject.class)) {

			// The handle is used without a check for 0, so each root entity must reference an
			// existing set here.
			int fieldValueHandle = (int) entity.getFieldValue("userNames");

			SerializedObject entityObject = entityPool.getEntity(fieldValueHandle, SerializedObject.class);
			SerializationMigrationUtils.transformStringsInHashSet(entityObject,
					new SerializationMigrationUtils.IStringTransformation() {
						@Override
						public String transform(String input) {
							// Lower-cases with the default locale, as the dashboard access entry
							// migration does.
							return input.toLowerCase();
						}
					}, entityPool);
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}

}
