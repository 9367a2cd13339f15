/*
 * Parses each stored value into a serialized entity pool and renames the BaselineInfo class from
 * its old package to the engine baseline package. It then writes the pool back and keeps the key.
 * Values without the old class are returned unchanged, without re-serializing.
 */
package com.melnevo.core.migration.migrators;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/** Migrates all {@code BaselineInfo} to the new package */
public class MigrateVersion52BaselineInfo implements IPointwiseStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V52;
	}

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		try {
			// The value is parsed directly, with no decompression step, so a value that is not a
			// serialized entity pool ends as a StorageException.
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			SerializedClass clazz = entityPool.findClass("com.melnevo.index.baseline.BaselineInfo");
			if (clazz == null) {
				return new Pair<>(key, value);
			}
			clazz.setName("org.solmerio.engine.index.baseline.BaselineInfo");
			return new Pair<>(key, SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities()));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

}
