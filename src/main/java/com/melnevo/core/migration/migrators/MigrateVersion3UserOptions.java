/*
 * Lower-cases the part of each key before its first colon and leaves the rest of the key and the
 * value unchanged.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Migrates usernames to lower case */
public class MigrateVersion3UserOptions implements IPointwiseStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// The limit of 2 splits only at the first colon, so "Admin:opt:x" becomes "admin:opt:x".
		String[] splitResult = StringUtils.bytesToString(key).split(":", 2);
		byte[] newKey = StringUtils.stringToBytes(splitResult[0].toLowerCase() + ":" + splitResult[1]);
		return new Pair<>(newKey, value);
	}

}
