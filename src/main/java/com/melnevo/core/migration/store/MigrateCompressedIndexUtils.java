/*
 * Chooses the compression codec by storage version. Versions before 39 use ByteArrayUtils and
 * later ones use LZ4, so a value only round-trips when compress and decompress are given versions
 * on the same side of 39.
 */
package com.melnevo.core.migration.store;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Utilities for migrating compressed data.
 */
public class MigrateCompressedIndexUtils {

	public static byte[] decompress(EStorageSystemVersion storageSystemVersion, byte[] value)
			throws IOException {
		// The ordinal comparison follows the enum's declaration order; for example, V8 comes
		// before V39 and takes this branch.
		if (storageSystemVersion.ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V39.ordinal()) {
			return ByteArrayUtils.decompress(value);
		}

		return LZ4Utils.decompress(value);
	}

	public static byte[] compress(EStorageSystemVersion storageSystemVersion, byte[] value) {
		if (storageSystemVersion.ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V39.ordinal()) {
			return ByteArrayUtils.compress(value);
		}

		return LZ4Utils.compress(value);
	}

}
