/*
 * Rekeys each stored dashboard template as "owner/name", read from its own serialized value, and
 * keeps the value bytes unchanged. extractQualifiedName decompresses the LZ4 value and parses it
 * into an entity pool. It then requires exactly one root object and reads that object's owner and
 * name string fields through their entity handles.
 */
package com.melnevo.core.migration.migrators;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates all dashboard templates by changing their key to 'owner/name'.
 */
public class MigrateVersion59DashboardTemplates implements IPointwiseStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V59;
	}

	private static String extractQualifiedName(byte[] value) throws IOException {
		byte[] decompressed = LZ4Utils.decompress(value);

		SerializedEntityPool entityPool = SerializedEntityParser.parse(decompressed);
		List<SerializedObject> serializedTemplates = entityPool.getRootEntities(SerializedObject.class);
		// A value with zero root objects, or with several, fails this assertion instead of one
		// being picked.
		CCSMAssert.isTrue(serializedTemplates.size() == 1, "Each value must contain one template");
		SerializedObject serializedObject = serializedTemplates.get(0);
		// The field values are integer handles into the pool, not the strings themselves, so each
		// is resolved to a SerializedStringObject. Example: owner "admin" and name "Overview" give
		// "admin/Overview".
		String owner = entityPool.getEntity((int) serializedObject.getFieldValue("owner"),
				SerializedStringObject.class).getValue();
		String name = entityPool.getEntity((int) serializedObject.getFieldValue("name"), SerializedStringObject.class)
				.getValue();
		return owner + "/" + name;
	}

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		try {
			byte[] ownerInElement = StringUtils.stringToBytes(extractQualifiedName(value));
			// Only the key changes, and the value is returned as it was originally stored, still
			// compressed. Two templates with the same owner and name therefore end up with the
			// same key.
			return new Pair<>(ownerInElement, value);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

}
