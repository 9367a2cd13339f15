/*
 * Drops user option entries whose key ends with ":findings.baselining" by returning null and
 * passes all other key/value pairs through unchanged.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Removes the finding baseline option */
public class MigrateVersion4UserOptions implements IPointwiseStorageMigrator {

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// Example: "admin:findings.baselining" matches, but "admin:findings.baselining.x" does
		// not.
		if (StringUtils.bytesToString(key).endsWith(":findings.baselining")) {
			return null;
		}
		return new Pair<>(key, value);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V4;
	}

}
