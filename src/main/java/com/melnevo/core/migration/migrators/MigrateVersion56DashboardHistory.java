/*
 * Reads the input through a compression wrapper topped by a view limited to head values,
 * collecting every pair the scan returns. It then writes them in one batch to the
 * compression-wrapped output, so older historized versions are not copied.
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
import org.solmerio.lib.commons.factory.IFactory;

/**
 * This migrator copies only head values in HistorizingStore-based stores. This can be used to remove all but the most
 * recent values in stores.
 */
public class MigrateVersion56DashboardHistory implements IBatchStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		// Reports storage system version 56.
		return EStorageSystemVersion.STORAGE_SYSTEM_V56;
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Compression sits beneath the head view, so the view works on values after decompression.
		CompressingStore compressingStore = new CompressingStore(input);
		HeadReadOnlyHistorizingStore headStore = new HeadReadOnlyHistorizingStore(compressingStore);

		CompressingStore compressingOutputStore = new CompressingStore(output);

		PairList<byte[], byte[]> values = new PairList<>();
		// Every head pair is held in memory before anything is written, so memory use grows with
		// the store's size.
		headStore.scan(new byte[0], new KeyValueCollectingCallback(values));
		// A single batch put into the compressed output; the output is not cleared first.
		compressingOutputStore.put(values);
	}
}
