package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Migration store based on an {@link IPointwiseStorageMigrator}. Each written key/value pair is migrated before it is
 * passed on.
 * 
 */
public class PointwiseMigratingStore extends DelegatingStore {

	/** Migrator used to do actual migration. */
	private final IPointwiseStorageMigrator pointWiseMigrator;

	/** Standard wrapping constructor. */
	public PointwiseMigratingStore(IStore store, IPointwiseStorageMigrator pointWiseMigrator) {
		super(store);
		this.pointWiseMigrator = pointWiseMigrator;
	}

	/**
	 * Migrates a key/value pair.
	 *
	 * @param key
	 *            The original key to be migrated.
	 * @param value
	 *            The original value to be migrated.
	 * @return The migrated key/value pair or null, if the pair should be dropped.
	 */
	private Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// A null result from the migrator means the pair is dropped.
		Pair<byte[], byte[]> newKeyValue = pointWiseMigrator.migrate(key, value);
		if (newKeyValue == null) {
			return null;
		}
		// The returned key may differ from the original, so a migration can move entries to new
		// keys.
		return newKeyValue;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		Pair<byte[], byte[]> keyValue = migrate(key, value);
		if (keyValue != null) {
			// Only writes are intercepted; other operations go to the delegate unchanged.
			super.put(keyValue.getFirst(), keyValue.getSecond());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// A new list is built so dropped pairs are left out. If every pair is dropped, an empty
		// list is still passed on.
		PairList<byte[], byte[]> newKeysValues = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			Pair<byte[], byte[]> keyValue = migrate(keysValues.getFirst(i), keysValues.getSecond(i));
			if (keyValue != null) {
				newKeysValues.add(keyValue.getFirst(), keyValue.getSecond());
			}
		}
		super.put(newKeysValues);
	}

}
