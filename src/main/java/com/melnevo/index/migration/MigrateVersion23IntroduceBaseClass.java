package com.melnevo.index.migration;

import com.melnevo.core.migration.migrators.MigrateLastChangeTrackingValueIndexBase;

import java.util.Arrays;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Migration of the metric threshold configurations to storage system version 23, which introduced a base class of
 * the stored configurations. The class layout before this version is not known any more, so any stored configuration
 * is refused; the index's last change timestamp passes unchanged.
 */
public class MigrateVersion23IntroduceBaseClass implements IPointwiseStorageMigrator {

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V23;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		if (Arrays.equals(key, MigrateLastChangeTrackingValueIndexBase.NEW_LAST_CHANGE_TIMESTAMP_KEY)) {
			return new Pair<>(key, value);
		}
		throw UnmigratableIndexUtils.createRefusal(getVersion(), "metric-threshold-configurations",
				"the stored form of metric threshold configurations before this version is not known");
	}
}
