package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates stored users to lower case usernames, both in the key and in the serialized value.
 * 
 * @see MigrateVersion3UserOptions
 */
public class MigrateVersion3Users extends SerializedValueMigratorBase {

	/** Constructor */
	public MigrateVersion3Users() {
		// The flag's effect is defined by SerializedValueMigratorBase.
		super(true);
	}

	@Override
	protected byte[] migrateKey(byte[] key) {
		// The whole key is lowered, unlike MigrateVersion3UserOptions, which lowers only the part
		// before the first colon.
		String keyValue = StringUtils.bytesToString(key);
		return StringUtils.stringToBytes(keyValue.toLowerCase());
	}

	/**
	 * Converts the username attribute of each stored user to lower case.
	 */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {

		for (SerializedObject entity : entityPool.getRootEntities(SerializedObject.class)) {
			// The field holds a handle into the entity pool, not the string itself, so the string
			// object has to be looked up.
			int fieldValueHandle = (int) entity.getFieldValue("username");
			SerializedStringObject entityObject = entityPool.getEntity(fieldValueHandle, SerializedStringObject.class);
			String oldUsername = entityObject.getValue();
			// Changing the pooled string object in place updates every reference that shares that
			// handle.
			entityObject.setValue(oldUsername.toLowerCase());
		}
	}

	/** We declare ourselves the version we can migrate */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}
}
