/*
 * Upgrades stored task values to storage version 7 by giving the task class a long field "updated"
 * and an enum field "resolution". The enum class and its NONE literal are then created once in the
 * same entity pool. Every root object of the task class has its resolution set to that one shared
 * literal and its updated value copied from created. Root objects of any other class are left as
 * they are.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

public class MigrateVersion7Tasks extends SerializedValueMigratorBase {

	public MigrateVersion7Tasks() {
		// Passing true marks values as compressed, so the base class decompresses each value
		// before migrate and recompresses it afterwards.
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V7;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClass sourceClass = entityPool.findClass("com.melnevo.index.task.Task");
		String taskResolutionClassJvmName = SerializedObjectField
				.createJvmNotationFromPlainClassName("com.melnevo.index.task.ETaskResolution");
		sourceClass.addField(new SerializedLongField("updated"));
		sourceClass.addField(new SerializedObjectField("resolution", taskResolutionClassJvmName));

		SerializedClass taskResolutionClass = SerializedClass.createSimpleEnum(entityPool,
				"com.melnevo.index.task.ETaskResolution");
		// All task objects point at this one literal's handle rather than each getting its own
		// copy.
		SerializedEnumLiteral taskResolutionValue = new SerializedEnumLiteral(entityPool,
				taskResolutionClass.getHandle(), "NONE");

		for (SerializedObject entity : entityPool.getRootEntities(SerializedObject.class)) {
			// Classes are compared by handle, so only objects whose class is the task class found
			// above are changed.
			if (entity.getClassHandle() != sourceClass.getHandle()) {
				continue;
			}
			entity.setFieldValue("resolution", taskResolutionValue.getHandle());
			// Copying created means a migrated task starts out as if it was last updated when it
			// was created.
			entity.setFieldValue("updated", entity.getFieldValue("created"));
		}
	}

}
