package org.solmerio.engine.persistence.store.transaction;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Makes all changes done through the storage systems of a {@link #decorate(IStorageSystemProvider) decorated}
 * provider one transaction: puts, removals and the removal of stores and storage systems are collected (the changed
 * entries in temporary stores of the given factory, so that large imports need not fit into memory) and only applied
 * to the underlying provider on {@link #commit()}, or discarded on {@link #rollback()}. Reads through the decorated
 * provider see the collected changes. Reads through the undecorated provider see the state before the transaction.
 * After a commit or rollback the opened storage systems and stores stay usable for the next transaction.
 */
public class TransactionHandler implements IStorageSystemProviderDecorator {

	/** Creates the temporary stores collecting the changes. */
	private final IFactory<IStore, StorageException> tempStoreFactory;

	/** The decorated provider, null until {@link #decorate(IStorageSystemProvider)} was called. */
	private IStorageSystemProvider provider;

	/** The transactional storage systems by name, in the order in which they were opened. */
	private final Map<String, TransactionalStorageSystem> storageSystems = new LinkedHashMap<>();

	/** Names of the storage systems removed in this transaction. */
	private final Set<String> removedStorageSystems = new LinkedHashSet<>();

	/** Constructor. */
	public TransactionHandler(IFactory<IStore, StorageException> tempStoreFactory) {
		this.tempStoreFactory = tempStoreFactory;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized IStorageSystemProvider decorate(IStorageSystemProvider toDecorate) {
		this.provider = toDecorate;
		return new DelegatingStorageSystemProviderBase(toDecorate) {

			/** {@inheritDoc} */
			@Override
			public IStorageSystem openStorageSystem(String storageSystemIdentifier) throws StorageException {
				return getStorageSystem(storageSystemIdentifier);
			}

			/** {@inheritDoc} */
			@Override
			public void removeStorageSystem(String storageSystemIdentifier) throws StorageException {
				removeStorageSystemInTransaction(storageSystemIdentifier);
			}
		};
	}

	/** Returns the transactional storage system with the given name. */
	private synchronized TransactionalStorageSystem getStorageSystem(String name) throws StorageException {
		TransactionalStorageSystem storageSystem = storageSystems.get(name);
		if (storageSystem == null) {
			storageSystem = new TransactionalStorageSystem(name, provider.openStorageSystem(name));
			storageSystems.put(name, storageSystem);
		}
		return storageSystem;
	}

	/** Marks the storage system as removed: all its stores appear empty until the end of the transaction. */
	private synchronized void removeStorageSystemInTransaction(String name) throws StorageException {
		removedStorageSystems.add(name);
		getStorageSystem(name).clearAllStores();
	}

	/** Applies all collected changes to the underlying provider and starts a new transaction. */
	public synchronized void commit() throws StorageException {
		for (String name : removedStorageSystems) {
			provider.removeStorageSystem(name);
		}
		for (TransactionalStorageSystem storageSystem : storageSystems.values()) {
			IStorageSystem target = storageSystem.delegate;
			if (removedStorageSystems.contains(storageSystem.name)) {
				target = provider.openStorageSystem(storageSystem.name);
			}
			storageSystem.commitTo(target);
		}
		reset();
	}

	/** Discards all collected changes and starts a new transaction. */
	public synchronized void rollback() throws StorageException {
		for (TransactionalStorageSystem storageSystem : storageSystems.values()) {
			storageSystem.discard();
		}
		reset();
	}

	/** Ends the finished transaction; the storage systems and their stores stay usable for the next one. */
	private void reset() {
		removedStorageSystems.clear();
	}

	/** A storage system whose stores collect their changes. */
	private class TransactionalStorageSystem extends DelegatingStorageSystemBase {

		/** The name of the storage system. */
		private final String name;

		/** The underlying storage system (the new one after the commit of its removal). */
		private IStorageSystem delegate;

		/** The stores opened through this storage system, by name. */
		private final Map<String, ChangeCollectingStore> stores = new LinkedHashMap<>();

		/** Names of the stores removed in this transaction. */
		private final Set<String> removedStores = new LinkedHashSet<>();

		/** Constructor. */
		private TransactionalStorageSystem(String name, IStorageSystem delegate) {
			super(delegate);
			this.name = name;
			this.delegate = delegate;
		}

		/** {@inheritDoc} */
		@Override
		public IStore openStore(String storeName) throws StorageException {
			synchronized (TransactionHandler.this) {
				ChangeCollectingStore store = stores.get(storeName);
				if (store == null) {
					store = new ChangeCollectingStore(delegate.openStore(storeName), tempStoreFactory.create());
					if (removedStorageSystems.contains(name)) {
						store.clear();
					}
					stores.put(storeName, store);
				}
				return store;
			}
		}

		/** {@inheritDoc} */
		@Override
		public void removeStore(String storeName) throws StorageException {
			synchronized (TransactionHandler.this) {
				removedStores.add(storeName);
				((ChangeCollectingStore) openStore(storeName)).clear();
			}
		}

		/** Makes all stores (opened now or later in this transaction) appear empty. */
		private void clearAllStores() throws StorageException {
			for (ChangeCollectingStore store : stores.values()) {
				store.clear();
			}
		}

		/** Writes the collected changes to the target storage system. */
		private void commitTo(IStorageSystem target) throws StorageException {
			for (String storeName : removedStores) {
				target.removeStore(storeName);
			}
			for (Map.Entry<String, ChangeCollectingStore> entry : stores.entrySet()) {
				ChangeCollectingStore store = entry.getValue();
				IStore targetStore = target.openStore(entry.getKey());
				if (store.cleared && !removedStores.contains(entry.getKey())
						&& !removedStorageSystems.contains(name)) {
					targetStore.removeByPrefix(new byte[0]);
				}
				synchronized (store) {
					store.applyChangesTo(targetStore);
					store.startNewTransaction(targetStore);
				}
			}
			removedStores.clear();
			delegate = target;
		}

		/** Discards the collected changes and removals of all stores. */
		private void discard() throws StorageException {
			for (ChangeCollectingStore store : stores.values()) {
				store.startNewTransaction(store.store);
			}
			removedStores.clear();
		}
	}
}
