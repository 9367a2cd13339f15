package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Read-only view of a store: reads are forwarded, every write fails with a {@link StorageException}.
 */
public class ReadOnlyStore extends DelegatingStore {

	/** Constructor. */
	public ReadOnlyStore(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		throw createReadOnlyException();
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		throw createReadOnlyException();
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		throw createReadOnlyException();
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		throw createReadOnlyException();
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		throw createReadOnlyException();
	}

	/** Creates the exception thrown for write attempts. */
	private static StorageException createReadOnlyException() {
		return new StorageException("This store is read-only!");
	}
}
