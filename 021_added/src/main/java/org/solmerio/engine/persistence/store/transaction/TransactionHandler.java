package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;

import com.google.common.primitives.UnsignedBytes;

/**
 * Makes all changes done through the storage systems of a {@link #decorate(IStorageSystemProvider) decorated}
 * provider one transaction: puts, removals and the removal of stores and storage systems are collected (the changed
 * entries in temporary stores of the given factory, so that large imports need not fit into memory) and only applied
 * to the underlying provider on {@link #commit()}, or discarded on {@link #rollback()}. Reads through the decorated
 * provider see the collected changes. Reads through the undecorated provider see the state before the transaction.
 */
public class TransactionHandler implements IStorageSystemProviderDecorator {

	/** The order of the keys in the stores. */
	private static final Comparator<byte[]> KEY_ORDER = UnsignedBytes.lexicographicalComparator();

	/** Marker of a put entry in a change store; the value follows. */
	private static final byte PUT_MARKER = 1;

	/** Marker of a removal in a change store. */
	private static final byte REMOVAL_MARKER = 0;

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
			protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
				// not used: storage systems are opened through openStorageSystem below
				return store;
			}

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

	/** Forgets the storage systems of the finished transaction. */
	private void reset() {
		storageSystems.clear();
		removedStorageSystems.clear();
	}

	/** A storage system whose stores collect their changes. */
	private class TransactionalStorageSystem extends DelegatingStorageSystemBase {

		/** The name of the storage system. */
		private final String name;

		/** The underlying storage system. */
		private final IStorageSystem delegate;

		/** The stores opened in this transaction, by name. */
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
				store.applyChangesTo(targetStore);
				store.discardChanges();
			}
		}

		/** Discards the collected changes of all stores. */
		private void discard() throws StorageException {
			for (ChangeCollectingStore store : stores.values()) {
				store.discardChanges();
			}
		}
	}

	/**
	 * A store collecting its puts and removals in a change store, on top of an underlying store (which is ignored
	 * once the store was {@link #clear() cleared}). Values in the change store start with {@link #PUT_MARKER} or are
	 * the single {@link #REMOVAL_MARKER}.
	 */
	private static class ChangeCollectingStore extends StoreBase {

		/** The underlying store. */
		private final IStore store;

		/** The collected changes. */
		private final IStore changes;

		/** Whether the underlying store counts as empty (it was removed in this transaction). */
		private boolean cleared = false;

		/** Constructor. */
		private ChangeCollectingStore(IStore store, IStore changes) {
			this.store = store;
			this.changes = changes;
		}

		/** Makes the store appear empty. */
		private synchronized void clear() throws StorageException {
			discardChanges();
			cleared = true;
		}

		/** Removes all collected changes. */
		private synchronized void discardChanges() throws StorageException {
			changes.removeByPrefix(new byte[0]);
		}

		/** Applies the collected changes to the given store. */
		private synchronized void applyChangesTo(IStore target) throws StorageException {
			PairList<byte[], byte[]> changeEntries = new PairList<>();
			changes.scan(new byte[0], new KeyValueCollectingCallback(changeEntries));
			PairList<byte[], byte[]> puts = new PairList<>();
			List<byte[]> removals = new ArrayList<>();
			for (int i = 0; i < changeEntries.size(); i++) {
				Optional<byte[]> value = decode(changeEntries.getSecond(i));
				if (value.isPresent()) {
					puts.add(changeEntries.getFirst(i), value.get());
				} else {
					removals.add(changeEntries.getFirst(i));
				}
			}
			if (!removals.isEmpty()) {
				target.remove(removals);
			}
			if (!puts.isEmpty()) {
				target.put(puts);
			}
		}

		/** Returns the value of a change entry, empty for a removal. */
		private static Optional<byte[]> decode(byte[] change) {
			if (change[0] == REMOVAL_MARKER) {
				return Optional.empty();
			}
			return Optional.of(Arrays.copyOfRange(change, 1, change.length));
		}

		/** Returns the change entry for a put of the value. */
		private static byte[] encodePut(byte[] value) {
			byte[] change = new byte[value.length + 1];
			change[0] = PUT_MARKER;
			System.arraycopy(value, 0, change, 1, value.length);
			return change;
		}

		/** {@inheritDoc} */
		@Override
		public synchronized byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
			byte[] change = changes.get(key);
			if (change != null) {
				return decode(change).orElse(null);
			}
			if (cleared) {
				return null;
			}
			return store.get(key);
		}

		/** {@inheritDoc} */
		@Override
		public synchronized List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
			List<byte[]> values;
			if (cleared) {
				values = new ArrayList<>();
				for (int i = 0; i < keys.size(); i++) {
					values.add(null);
				}
			} else {
				values = new ArrayList<>(store.get(keys));
			}
			List<byte[]> changeValues = changes.get(keys);
			for (int i = 0; i < keys.size(); i++) {
				byte[] change = changeValues.get(i);
				if (change != null) {
					values.set(i, decode(change).orElse(null));
				}
			}
			return values;
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
			changes.put(key, encodePut(value));
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void put(PairList<byte @NonNull [], byte @NonNull []> keysValues)
				throws StorageException {
			PairList<byte[], byte[]> encoded = new PairList<>();
			for (int i = 0; i < keysValues.size(); i++) {
				encoded.add(keysValues.getFirst(i), encodePut(keysValues.getSecond(i)));
			}
			changes.put(encoded);
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void remove(byte @NonNull [] key) throws StorageException {
			changes.put(key, new byte[] { REMOVAL_MARKER });
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void remove(List<byte @NonNull []> keys) throws StorageException {
			PairList<byte[], byte[]> removals = new PairList<>();
			for (byte[] key : keys) {
				removals.add(key, new byte[] { REMOVAL_MARKER });
			}
			changes.put(removals);
		}

		/** {@inheritDoc} */
		@Override
		public void scan(byte @NonNull [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
				throws StorageException {
			for (Map.Entry<byte[], byte[]> entry : mergeRange(startKey, endKey).entrySet()) {
				callback.callback(entry.getKey(), entry.getValue());
			}
		}

		/** {@inheritDoc} */
		@Override
		public void scanKeys(byte @Nullable [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
				throws StorageException {
			if (startKey == null) {
				startKey = new byte[0];
			}
			for (byte[] key : mergeRange(startKey, endKey).keySet()) {
				callback.callback(key, null);
			}
		}

		/**
		 * Returns the entries of the given key range (end exclusive, null for no end) as seen through the collected
		 * changes, sorted by key.
		 */
		private synchronized TreeMap<byte[], byte[]> mergeRange(byte[] startKey, byte @Nullable [] endKey)
				throws StorageException {
			TreeMap<byte[], byte[]> result = new TreeMap<>(KEY_ORDER);
			if (!cleared) {
				PairList<byte[], byte[]> storedEntries = new PairList<>();
				store.scan(startKey, endKey, new KeyValueCollectingCallback(storedEntries));
				for (int i = 0; i < storedEntries.size(); i++) {
					result.put(storedEntries.getFirst(i), storedEntries.getSecond(i));
				}
			}
			PairList<byte[], byte[]> changeEntries = new PairList<>();
			changes.scan(startKey, endKey, new KeyValueCollectingCallback(changeEntries));
			for (int i = 0; i < changeEntries.size(); i++) {
				Optional<byte[]> value = decode(changeEntries.getSecond(i));
				if (value.isPresent()) {
					result.put(changeEntries.getFirst(i), value.get());
				} else {
					result.remove(changeEntries.getFirst(i));
				}
			}
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public Lock obtainLock(String lockName) {
			return store.obtainLock(lockName);
		}

		/** {@inheritDoc} */
		@Override
		public <T extends IStoreCapability> Optional<T> getCapability(Class<T> clazz) {
			return store.getCapability(clazz);
		}
	}
}
