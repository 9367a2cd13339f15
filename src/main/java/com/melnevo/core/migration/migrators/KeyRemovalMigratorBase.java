package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link IPointwiseStorageMigrator} that removes all keys specified by {@link #isKeyToBeDeleted(String)}. */
public abstract class KeyRemovalMigratorBase implements IPointwiseStorageMigrator {

	@Override
	public final Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// Keys are decoded to strings for the check; a null result tells the store to drop the
		// entry.
		if (isKeyToBeDeleted(StringUtils.bytesToString(key))) {
			return null;
		}
		return new Pair<>(key, value);
	}

	/**
	 * Returns whether the given key should be deleted.
	 * 
	 * @param keyString
	 *            the key in string representation.
	 */
	protected abstract boolean isKeyToBeDeleted(String keyString);
}
