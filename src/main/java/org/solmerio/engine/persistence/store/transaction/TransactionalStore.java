package org.solmerio.engine.persistence.store.transaction;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * Store that collects the changes (puts and removals) to another store in memory until they are {@link #commit()
 * committed} to it in one batch or {@link #rollback() discarded}. Reads see the collected changes on top of the
 * other store. Not meant to be used by several threads at once.
 */
public class TransactionalStore extends ChangeCollectingStore {

	/** Constructor. */
	public TransactionalStore(IStore store) {
		super(store, new InMemoryStore());
	}

	/** Writes the collected changes to the underlying store and starts a new transaction. */
	public synchronized void commit() throws StorageException {
		applyChangesTo(store);
		discardChanges();
	}

	/** Discards the collected changes and starts a new transaction. */
	public synchronized void rollback() throws StorageException {
		discardChanges();
	}
}
