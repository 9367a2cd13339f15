package com.melnevo.index.migration;

import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Migrates the .NET method mappings to storage system version 44, where the index changed from a historized store
 * (one version per upload timestamp) to a branched store. As the uploads had no branch, the versions become a linear
 * chain of commits on the marker branch of external uploads ({@value #EXTERNAL_MAIN_BRANCH}), which storage version 63
 * replaces by the project's default branch. The values (the source locations) are kept as they are.
 */
public class MigrateVersion44DotnetMappingIndex implements IBatchStorageMigrator {

	/** The marker branch of external uploads without branch information. */
	private static final String EXTERNAL_MAIN_BRANCH = "##ext-main-branch##";

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V44;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(IStore sourceStore, IStore targetTempStore,
			IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {
		// compression is applied to the values only; the historized keys and tombstones are read through it
		IStore input = new CompressingStore(sourceStore);
		IStore output = new CompressingStore(targetTempStore);
		StorageUtils.clearStore(output);

		ListMap<Long, byte[]> keysByTimestamp = new ListMap<>();
		for (byte[] key : StorageUtils.listKeys(sourceStore)) {
			if (key.length < Long.BYTES || HistorizingStoreBase.isHeadKey(key)) {
				// head versions repeat the newest version of each timeline
				continue;
			}
			keysByTimestamp.add(HistorizingStoreBase.extractTimestampFromKey(key), key);
		}

		byte[] parentCommitName = null;
		for (long timestamp : CollectionUtils.sort(keysByTimestamp.getKeys())) {
			byte[] commitName = BranchedStoreUtils.createCommitName(EXTERNAL_MAIN_BRANCH, timestamp);
			IStore commitStore = new BranchCommitInsertingStore(output, commitName, parentCommitName);
			parentCommitName = commitName;

			List<byte[]> keys = keysByTimestamp.getCollection(timestamp);
			List<byte[]> values = input.get(keys);
			for (int i = 0; i < keys.size(); i++) {
				byte[] migratedKey = HistorizingStoreBase.stripTimestampSuffix(keys.get(i));
				byte[] value = values.get(i);
				if (value == null || HistorizingStoreBase.isDeletionValue(value)) {
					commitStore.remove(migratedKey);
				} else {
					commitStore.put(migratedKey, value);
				}
			}
		}
	}
}
