package org.solmerio.lib.commons.serialization.utils;

import java.io.IOException;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/**
 * Renames and adds fields of classes in a {@link SerializedEntityPool}. Classes the pool does not use are skipped, so
 * the migrator can be applied to every value of a store.
 */
public class SerializedClassFieldMigrator {

	/** The pool. */
	private final SerializedEntityPool pool;

	/** Constructor. */
	public SerializedClassFieldMigrator(SerializedEntityPool pool) {
		this.pool = pool;
	}

	/** Renames the field of the class if the pool has the class and it has the field. */
	public void renameField(String className, String oldFieldName, String newFieldName) {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass == null) {
			return;
		}
		SerializedFieldBase field = serializedClass.getField(oldFieldName);
		if (field != null) {
			field.setName(newFieldName);
		}
	}

	/** Adds a boolean field with the value in all objects, if the pool has the class and it lacks the field. */
	public void addBooleanField(String className, String fieldName, boolean value) throws IOException {
		addField(className, new SerializedBooleanField(fieldName), value);
	}

	/** Adds a long field with the value in all objects, if the pool has the class and it lacks the field. */
	public void addLongField(String className, String fieldName, long value) throws IOException {
		addField(className, new SerializedLongField(fieldName), value);
	}

	/** Adds the field with the value in all objects, if the pool has the class and it lacks the field. */
	private void addField(String className, SerializedFieldBase field, Object value) throws IOException {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass == null || serializedClass.containsField(field.getName())) {
			return;
		}
		serializedClass.addField(field);
		for (SerializedObject object : SerializedEntityUtils.findInstancesOf(serializedClass, pool)) {
			object.setFieldValue(field.getName(), value);
		}
	}
}
