package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Migrate SmtpServerOption to rename noStartTls to useStartTls under the assumption that
 * their values need to be inverted.
 */
public class MigrateVersion22SmtpServerOptions extends SerializedValueMigratorBase {

	private static final String NEW_FIELD_NAME = "useStartTls";

	public MigrateVersion22SmtpServerOptions() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClass serializedClass = entityPool.findClass("com.melnevo.core.mail.SmtpServerOptions");
		if (serializedClass == null) {
			// SmtpServerOptions not changed / new
			return;
		}

		// Stops a second run from inverting the values again.
		if (serializedClass.containsField(NEW_FIELD_NAME)) {
			// already migrated
			return;
		}

		SerializedFieldBase oldField = serializedClass.getField("noStartTls");
		// Renaming keeps each stored value. The loop below then inverts it to match the new
		// meaning.
		if (oldField != null) {
			// rename & invert value
			oldField.setName(NEW_FIELD_NAME);
		} else {
			// invert value for default = false i.e. using start tls
			serializedClass.addField(new SerializedBooleanField(NEW_FIELD_NAME));
		}

		// set/invert value for all objects
		for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(serializedClass,
				entityPool)) {
			// A non-null oldField means the value stored under the new name is still the old
			// noStartTls flag. For example, noStartTls true becomes useStartTls false.
			if (oldField != null) {
				Boolean value = (Boolean) entity.getFieldValue(NEW_FIELD_NAME);
				entity.setFieldValue(NEW_FIELD_NAME, !value);
			} else {
				// path for missing old field
				entity.setFieldValue(NEW_FIELD_NAME, true);
			}
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V22;
	}

}
