package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Interface for pure pointwise migration, applied to each key/value pair
 * written to a store.
 */
@SuppressWarnings("restriction")
public interface IPointwiseStorageMigrator extends IStorageMigrator {

	/**
	 * Migrates a single Key/Value pair, returning the migrated pair or null if
	 * the pair should be dropped.
	 */
	Pair<byte[], byte[]> migrate(byte[] key, byte[] value)
			throws StorageException;
}
