package com.melnevo.index.migration;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Migration of the project options to storage system version 49. The stored form of project options before this
 * version is not known any more, so any stored project option is refused.
 */
public class MigrateVersion49ProjectOptions implements IPointwiseStorageMigrator {

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V49;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		throw UnmigratableIndexUtils.createRefusal(getVersion(), "project-options",
				"the stored form of project options before this version is not known");
	}
}
