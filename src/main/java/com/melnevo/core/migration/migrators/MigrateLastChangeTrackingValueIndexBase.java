/*
 * Renames one stored key pointwise: the entry under the old last-updated key is re-emitted under
 * the new last-change-timestamp key with its value unchanged, and every other entry passes through
 * as is.
 */
package com.melnevo.core.migration.migrators;

import java.util.Arrays;

import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Migrates {@link #OLD_LAST_UPDATED_KEY} to {@link #NEW_LAST_CHANGE_TIMESTAMP_KEY}. */
public abstract class MigrateLastChangeTrackingValueIndexBase implements IPointwiseStorageMigrator {
	/** The old key. */
	public static final byte[] OLD_LAST_UPDATED_KEY = StringUtils.stringToBytes("last-updated-key");

	/** The new key. */
	public static final byte[] NEW_LAST_CHANGE_TIMESTAMP_KEY = StringUtils.stringToBytes("last-change-timestamp-key");

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// Arrays.equals compares the byte contents; == would only compare array identity.
		if (Arrays.equals(key, OLD_LAST_UPDATED_KEY)) {
			return new Pair<>(NEW_LAST_CHANGE_TIMESTAMP_KEY, value);
		}
		return new Pair<>(key, value);
	}
}
