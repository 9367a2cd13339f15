package org.solmerio.engine.persistence.store.transaction;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A transactional view of a storage system: puts and removals done through its stores, and the removal of stores, are
 * collected (the changed entries in temporary stores of the given factory, so that large modifications need not fit
 * into memory) and only applied to the underlying storage system on {@link #commit()}. Reads through this storage
 * system see the collected changes; reads through the underlying one see the state of the last commit. After a commit
 * the stores of this storage system stay usable for the next transaction.
 */
public class TransactionalStorageSystem implements IStorageSystem {

	/** The underlying storage system. */
	private final IStorageSystem storageSystem;

	/** Creates the temporary stores collecting the changes. */
	private final IFactory<IStore, StorageException> tempStoreFactory;

	/** The stores opened through this storage system, by name. */
	private final Map<String, ChangeCollectingStore> stores = new LinkedHashMap<>();

	/** Names of the stores removed in the current transaction. */
	private final Set<String> removedStores = new LinkedHashSet<>();

	/** Constructor. */
	public TransactionalStorageSystem(IStorageSystem storageSystem,
			IFactory<IStore, StorageException> tempStoreFactory) {
		this.storageSystem = storageSystem;
		this.tempStoreFactory = tempStoreFactory;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized IStore openStore(String storeName) throws StorageException {
		ChangeCollectingStore store = stores.get(storeName);
		if (store == null) {
			store = new ChangeCollectingStore(storageSystem.openStore(storeName), tempStoreFactory.create());
			stores.put(storeName, store);
		}
		return store;
	}

	/** Marks the store as removed: it appears empty until the end of the transaction, when it is removed. */
	@Override
	public synchronized void removeStore(String storeName) throws StorageException {
		removedStores.add(storeName);
		((ChangeCollectingStore) openStore(storeName)).clear();
	}

	/** {@inheritDoc} */
	@Override
	public int getStorageSystemId() {
		return storageSystem.getStorageSystemId();
	}

	/** Applies all collected changes to the underlying storage system and starts a new transaction. */
	public synchronized void commit() throws StorageException {
		for (String storeName : removedStores) {
			storageSystem.removeStore(storeName);
		}
		for (Map.Entry<String, ChangeCollectingStore> entry : stores.entrySet()) {
			ChangeCollectingStore store = entry.getValue();
			IStore target = storageSystem.openStore(entry.getKey());
			if (store.cleared && !removedStores.contains(entry.getKey())) {
				target.removeByPrefix(new byte[0]);
			}
			store.applyChangesTo(target);
			store.startNewTransaction(target);
		}
		removedStores.clear();
	}
}
