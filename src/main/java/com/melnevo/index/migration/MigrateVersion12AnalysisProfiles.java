package com.melnevo.index.migration;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Migration of the stored analysis profiles to storage system version 12. The stored form of analysis profiles before
 * this version (their class layout of XML version 3) is not known any more, so any stored profile is refused.
 */
public class MigrateVersion12AnalysisProfiles implements IPointwiseStorageMigrator {

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V12;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		throw UnmigratableIndexUtils.createRefusal(getVersion(), "analysis-profiles",
				"the stored form of analysis profiles before this version is not known");
	}
}
