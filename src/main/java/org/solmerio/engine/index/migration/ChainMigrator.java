/*
 * Applies a fixed list of storage migrators in list order, each taking the key and value the
 * previous one returned; a null from any of them drops the entry.
 */
package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** 
 * An {@link IStorageMigrator} which chains other {@link IStorageMigrator}s.
 */
public class ChainMigrator implements IStorageMigrator {

	/** The migrators to chain. */
	private final List<IStorageMigrator> migrators = new ArrayList<IStorageMigrator>();

	/** Constructor. */
	public ChainMigrator(List<IStorageMigrator> migrators) {
		// Copying means later changes to the caller's list leave this chain unchanged.
		this.migrators.addAll(migrators);
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value)
			throws StorageException {
		for (IStorageMigrator migrator : migrators) {
			Pair<byte[], byte[]> newKeyValue = migrator.migrate(key, value);
			if (newKeyValue == null) {
				return null;
			}
			key = newKeyValue.getFirst();
			value = newKeyValue.getSecond();
		}
		// With an empty chain, this returns the input key and value unchanged.
		return new Pair<byte[], byte[]>(key, value);
	}

}
