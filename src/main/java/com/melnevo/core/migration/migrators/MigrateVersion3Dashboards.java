/*
 * Lower-cases, in place, the user or group name of every access entry of every serialized
 * dashboard root object. For each root entity, the "userAccessEntries" handle leads to an
 * ArrayList. Each element of that list holds a "userOrGroup" string handle, and the value of that
 * string object is replaced by its lower-case form.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;

/**
 * Converts the user or group names of the access entries of all dashboards to
 * lower case.
 */
public class MigrateVersion3Dashboards extends SerializedValueMigratorBase {

	/** Constructor */
	public MigrateVersion3Dashboards() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {

		for (SerializedObject entity : entityPool.getRootEntities(SerializedObject.class)) {

			int fieldValueHandle = (int) entity.getFieldValue("userAccessEntries");

			// migrate only if user access entries object is not null
			if (fieldValueHandle != 0) {

				SerializedObject entityObject = entityPool.getEntity(fieldValueHandle, SerializedObject.class);
				List<SerializedObject> list = SerializationMigrationUtils
						.getObjectsFromArrayList(entityObject, entityPool);

				for (SerializedObject dashboardAccessEntry : list) {
					int userGroupFieldHandle = (int) dashboardAccessEntry.getFieldValue("userOrGroup");
					SerializedStringObject usernameObject = entityPool.getEntity(userGroupFieldHandle,
							SerializedStringObject.class);
					String value = usernameObject.getValue();
					usernameObject.setValue(value.toLowerCase());
				}
			}
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}

}
