package com.melnevo.index.migration;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Migration of the finding blacklist staging index to storage system version 43. Its stored form before this version
 * is not known any more, so a non-empty index is refused.
 */
public class MigrateVersion43BlacklistIndex implements IPointwiseStorageMigrator {

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V43;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		throw UnmigratableIndexUtils.createRefusal(getVersion(), "finding-blacklist-staging",
				"the stored form of the finding blacklist staging index before this version is not known");
	}
}
