/*
 * Drops each stored entry whose key, read as a string, ends with ":dashboard.default" when
 * migrating storage to version 60, and passes every other entry through unchanged.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Removes user-specific default dashboard */
public class MigrateVersion60UserOptions implements IPointwiseStorageMigrator {

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// Returning null removes the entry.
		if (StringUtils.bytesToString(key).endsWith(":dashboard.default")) {
			return null;
		}
		// Other entries keep their original key and value arrays.
		return new Pair<>(key, value);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V60;
	}

}
