/*
 * Copies only the current head entries of a historized input store into a new output store, so
 * earlier history is not carried over. The input is read through a CompressingStore wrapped in a
 * HeadReadOnlyHistorizingStore, and the output is written through its own CompressingStore. All
 * pairs are gathered first and then written in one batch.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HeadReadOnlyHistorizingStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Migrates the dashboard history by copying only the head values of the historized input store to the output store.
 */
public class MigrateVersion56DashboardHistory implements IBatchStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V56;
	}

	@Override
	public void migrate(IStore input, IStore output) throws StorageException {
		CompressingStore compressingStore = new CompressingStore(input);
		HeadReadOnlyHistorizingStore headStore = new HeadReadOnlyHistorizingStore(compressingStore);
		CompressingStore compressingOutputStore = new CompressingStore(output);
		PairList<byte[], byte[]> values = new PairList<>();
		// The scan starts from an empty key, and every collected pair stays in memory until the
		// single batch put below.
		headStore.scan(new byte[0], new KeyValueCollectingCallback(values));
		compressingOutputStore.put(values);
	}

}
