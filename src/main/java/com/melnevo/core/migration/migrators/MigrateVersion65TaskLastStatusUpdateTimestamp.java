/*
 * Changes serialized values so that class Task gains a long field lastStatusUpdate, defaulting to
 * 0. Each existing Task instance then gets the value of its old "updated" field copied into the
 * new field.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Creates the field "lastStatusUpdate" of type long for the class "org.solmerio.engine.service.shared.data.Task" and sets
 * the value of the new field to the value of the old "updated" field.
 */
public class MigrateVersion65TaskLastStatusUpdateTimestamp extends SerializedValueMigratorBase {

	private static final String CLASS_NAME = "org.solmerio.engine.service.shared.data.Task";

	private static final String FIELD_NAME = "lastStatusUpdate";

	public MigrateVersion65TaskLastStatusUpdateTimestamp() {
		super(true);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The field is registered before the class lookup, so any Task without a copied value
		// keeps the default 0.
		fieldMigrator.addLongField(CLASS_NAME, FIELD_NAME, 0L);

		SerializedClass clazz = entityPool.findClass(CLASS_NAME);
		// Pools that contain no Task class have nothing to copy and are left after the field step.
		if (clazz == null) {
			return;
		}

		for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(clazz, entityPool)) {
			// Copies the stored value of "updated" as is, so lastStatusUpdate equals updated for
			// every migrated task.
			entity.setFieldValue(FIELD_NAME, entity.getFieldValue("updated"));
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		// Reports storage system version 65.
		return EStorageSystemVersion.STORAGE_SYSTEM_V65;
	}

}
