package org.solmerio.engine.persistence.store.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.engine.persistence.store.util.StorageSystemIdManager;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;

/**
 * Base class for {@link IStorageSystemProvider} implementations that build on a
 * single {@link IStore}.
 * 
 * Individual stores are implemented by prefixing different keys with an encoded
 * prefix, and then storing them in the singleton store.
 */
public abstract class SingleStoreStorageSystemProviderBase
		implements IStorageSystemProvider, IStorageInfoCapability, IPeriodicMaintenanceCapability,
		ICompactionCapability {

	/** {@link Logger}. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Length of the store prefix in bytes. */
	protected static final int STORE_PREFIX_LENGTH = 2 * Integer.BYTES;

	/**
	 * Prefix for storing meta data, i.e. the <storageSystem>/<storeName> to
	 * <storePrefix>
	 * mapping.
	 */
	protected static final byte[] META_DATA_STORE_PREFIX = ByteArrayUtils.intToByteArray(0);

	/** Get the prefix used to store deletion entries. */
	protected static final byte[] DELETION_ENTRY_PREFIX = ByteArrayUtils.concat(META_DATA_STORE_PREFIX,
			new byte[] { 0 });

	/**
	 * The first free id for stores in this partition. Must be larger than 0, so
	 * the prefix and deletion marker stores work as they do not have a
	 * storePrefix (but a prefix)
	 */
	private int nextStorePartitionId = 1;

	/** Maps storage system names to a partition id. */
	private final Map<String, Integer> partitionToIdMapping = new HashMap<>();

	/** The next free id for storage systems in this partition. */
	private int nextStorageSystemPartitionId = 1;

	/** Can be set to <code>true</code> by {@link #close()}. */
	private boolean shutdown = false;

	/** The singleton backing {@link IStore}. */
	private IStore singletonStore;

	/** Initialize this object. Must be called shortly after the constructor. */
	protected void init(IStore singletonStore) throws StorageException {
		// Calling init a second time would mix the scanned counters with a store that is already
		// in use.
		CCSMAssert.isTrue(this.singletonStore == null, "May not initialize twice!");

		this.singletonStore = singletonStore;

		PairList<byte[], byte[]> partitionKeys = new PairList<>();
		// The meta data prefix also covers the deletion entries, so those are loaded here as well
		// and keep their ids reserved against reuse.
		singletonStore.scan(META_DATA_STORE_PREFIX, new KeyValueCollectingCallback(partitionKeys));

		for (Pair<byte[], byte[]> rawPartitionKey : partitionKeys) {
			PartitionKey key = PartitionKey.deserialize(rawPartitionKey.getSecond());

			// Both counters move past the largest stored ids, so that ids stored before a restart
			// are never handed out again.
			nextStorePartitionId = Math.max(nextStorePartitionId, key.storePartitionId + 1);
			nextStorageSystemPartitionId = Math.max(nextStorageSystemPartitionId, key.storageSystemPartitionId + 1);

			// A deletion entry key also starts with the meta data prefix, but names no store; it
			// only reserves its ids.
			if (ByteArrayUtils.isPrefix(DELETION_ENTRY_PREFIX, rawPartitionKey.getFirst())) {
				continue;
			}
			Pair<String, String> partitionAndStore = parseMetaDataStoreKey(rawPartitionKey.getFirst());
			// A storage system keeps the partition id it had before the restart, so new stores in
			// it share that id.
			partitionToIdMapping.put(partitionAndStore.getFirst(), key.storageSystemPartitionId);
		}
	}

	/**
	 * Returns <code>true</code> if this object is shutdown and does not support
	 * any more operations.
	 */
	public boolean isShutdown() {
		return shutdown;
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		shutdown = true;
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		throwIfShutdown();
		return new LogicalTableStorageSystem(storageSystemName,
				StorageSystemIdManager.getInstance().getOrCreateId(storageSystemName));
	}

	/** Throw a {@link StorageException} if this object is shutdown. */
	private void throwIfShutdown() throws StorageException {
		if (isShutdown()) {
			throw new StorageException("Storage system is already shut down!");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeStorageSystem(String storageSystemName) throws StorageException {
		throwIfShutdown();
		StorageSystemIdManager.getInstance().removeStorageSystem(storageSystemName);

		List<String> storeNames = Collections.synchronizedList(new ArrayList<>());
		// With an empty store name the key ends right after the second prefix, so the scan finds
		// every store of this storage system.
		byte[] prefix = makeMetaDataStoreKey(storageSystemName, "");
		singletonStore.scan(prefix,
				(key, value) -> storeNames
						.add(StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length))));

		for (String storeName : storeNames) {
			// Stores are only marked for deletion here; their data is removed by the next
			// performMaintenance.
			deleteLogicalStore(storageSystemName, storeName);
		}
	}

	/**
	 * Mark a logical store as deleted. The store will be deleted on the next
	 * maintenance.
	 */
	private void deleteLogicalStore(String storageSystemName, String storeName) throws StorageException {
		Optional<PartitionKey> id = getPartitionId(storageSystemName, storeName);
		if (id.isEmpty()) {
			return; // nothing to do
		}
		// The name mapping goes first, so a later openStore with the same name gets a fresh
		// partition and never sees the old data.
		singletonStore.remove(makeMetaDataStoreKey(storageSystemName, storeName));
		// The deletion entry key carries the serialized id, and the stored value is that same id.
		// Maintenance uses the value as the data prefix to remove.
		singletonStore.put(makeIdDeletionKey(id.get()), id.get().serialize());
	}

	/**
	 * Return the partition id. Returns an empty {@link Optional} if no such
	 * partition exists.
	 */
	private Optional<PartitionKey> getPartitionId(String storageSystemName, String storeName) throws StorageException {
		byte[] data = singletonStore.get(makeMetaDataStoreKey(storageSystemName, storeName));
		return Optional.ofNullable(data).map(PartitionKey::deserialize);
	}

	/** Return the deletion entry key for this id. */
	private static byte[] makeIdDeletionKey(PartitionKey id) {
		return ByteArrayUtils.concat(DELETION_ENTRY_PREFIX, id.serialize());
	}

	/**
	 * Compute the meta data key used to store the partition name for this store.
	 **/
	private static byte[] makeMetaDataStoreKey(String storageSystemName, String storeName) {
		// Key layout: the meta prefix, the system name, the meta prefix again, then the store
		// name. With a 4-byte prefix, system "a" and store "b" give 4+1+4+1 = 10 bytes.
		return ByteArrayUtils.concat(META_DATA_STORE_PREFIX, StringUtils.stringToBytes(storageSystemName),
				META_DATA_STORE_PREFIX, StringUtils.stringToBytes(storeName));
	}

	/**
	 * Compute the inverse function of {@link #makeMetaDataStoreKey(String, String)}.
	 */
	private static Pair<String, String> parseMetaDataStoreKey(byte[] key) {
		// This split assumes that the encoded names never contain the prefix bytes themselves.
		List<byte[]> splitResult = ByteArrayUtils.split(key, META_DATA_STORE_PREFIX);
		String partitionName = StringUtils.bytesToString(splitResult.get(0));
		String storeName = StringUtils.bytesToString(splitResult.get(1));
		return Pair.createPair(partitionName, storeName);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		if (capability == RemovalCostCapability.class) {
			// Removal is cheap here because it only marks stores for deletion and leaves the data
			// for maintenance.
			return Optional.of((T) new RemovalCostCapability(true, true));
		} else if (capability == IStorageInfoCapability.class || capability == IPeriodicMaintenanceCapability.class) {
			return Optional.of((T) this);
		} else if (capability == ICompactionCapability.class) {
			if (doesOsSupportCompaction()) {
				return Optional.of((T) this);
			}
			// note: the capability is ignored when compaction is not available for the given OS
			return Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * Subclasses may override this method if they are not compatible with
	 * compaction in the current operating system.
	 */
	protected boolean doesOsSupportCompaction() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String getStorageInfo() throws StorageException {
		throwIfShutdown();
		StringBuilder builder = new StringBuilder();
		builder.append(getStorageSystemName()).append("\n===================\n\n");

		Set<Integer> waitingForDeletion = new HashSet<>();

		// The callback is synchronized because the scan may call it concurrently, while the
		// StringBuilder and HashSet are not thread-safe.
		singletonStore.scan(META_DATA_STORE_PREFIX, new @ThreadSafe IKeyValueCallback() {

			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// For deletion entries the value also deserializes to a PartitionKey, so the
				// storage system id can be read from both kinds of entry.
				int id = PartitionKey.deserialize(value).storageSystemPartitionId;
				if (ByteArrayUtils.isPrefix(DELETION_ENTRY_PREFIX, key)) {
					waitingForDeletion.add(id);
				} else {
					Pair<String, String> storageSystemAndStoreName = getStorageSystemAndStoreFromMetaDataKey(key);
					builder.append(storageSystemAndStoreName.getFirst()).append(":")
							.append(storageSystemAndStoreName.getSecond()).append(" -> ").append(id).append("\n");
				}
			}

		});

		builder.append("\n\nWaiting for deletion: ").append(CollectionUtils.sort(waitingForDeletion));

		return builder.toString();
	}

	/** Inverse of {@link #makeMetaDataStoreKey(String, String)}. */
	protected static Pair<String, String> getStorageSystemAndStoreFromMetaDataKey(byte[] key) {
		// The search starts after the leading prefix, so the first match found is the separator
		// between the two names.
		int index = ByteArrayUtils.indexOf(META_DATA_STORE_PREFIX, key, META_DATA_STORE_PREFIX.length);
		String storageSystem = StringUtils
				.bytesToString(Arrays.copyOfRange(key, META_DATA_STORE_PREFIX.length, index));
		String store = StringUtils.bytesToString(
				Arrays.copyOfRange(key, index + META_DATA_STORE_PREFIX.length, key.length));
		return Pair.createPair(storageSystem, store);
	}

	/** Get the name of the storage system. */
	protected abstract String getStorageSystemName();

	/** {@inheritDoc} */
	@Override
	public void performMaintenance(ICancelable cancelable) throws StorageException {
		throwIfShutdown();
		// note: the entries are collected first and only removed after the scan
		Set<byte[]> waitingForDeletion = new HashSet<>();
		singletonStore.scan(META_DATA_STORE_PREFIX, (key, value) -> {
			if (ByteArrayUtils.isPrefix(DELETION_ENTRY_PREFIX, key)) {
				synchronized (waitingForDeletion) {
					waitingForDeletion.add(value);
				}
			}
		});

		for (byte[] rawKey : waitingForDeletion) {
			// When canceled, the remaining entries stay marked and are handled by a later
			// maintenance run.
			if (cancelable.isCanceled()) {
				break;
			}
			PartitionKey partitionKey = PartitionKey.deserialize(rawKey);
			// Data is removed before the deletion marker, so an interrupted run is retried and
			// never leaves data that nothing marks.
			singletonStore.removeByPrefix(rawKey);
			singletonStore.remove(makeIdDeletionKey(partitionKey));

			LOGGER.info("Deleted logical table {}", partitionKey.toString());
		}
	}

	/**
	 * Create an {@link IStorageSystemProvider} to read snapshot data from the
	 * given snapshot store.
	 */
	protected IStorageSystemProvider createSnapshotReadProvider(IStore snapshotStore) {
		return new SnapshotReadStorageSystemProvider(snapshotStore);
	}

	/**
	 * An implementation of {@link IStorageSystemProvider} used to read data from
	 * prior snapshots. This creates all stores as read-only, and does not support
	 * deleting storage systems.
	 */
	private class SnapshotReadStorageSystemProvider implements IStorageSystemProvider {

		/** The snapshot store to use. */
		private final IStore snapshotStore;

		/** Constructor. */
		private SnapshotReadStorageSystemProvider(IStore snapshotStore) {
			this.snapshotStore = snapshotStore;
		}

		/** {@inheritDoc} */
		@Override
		public IStorageSystem openStorageSystem(String storageSystemName) {
			return new SnapshotReadStorageSystem(storageSystemName);
		}

		/** {@inheritDoc} */
		@Override
		public void removeStorageSystem(String partitionName) throws StorageException {
			throw new StorageException("Cannot remove a storage system through a read-only snapshot view!");
		}

		/** {@inheritDoc} */
		@Override
		public void close() {
			// nothing to do
		}

		/** {@inheritDoc} */
		@Override
		public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
			// note: no capabilities are offered for snapshot views
			return Optional.empty();
		}

		/**
		 * An implementation of {@link IStorageSystem} used to read data from prior
		 * snapshots.
		 */
		private class SnapshotReadStorageSystem implements IStorageSystem {

			/** The name of the storage system. */
			private final String storageSystemName;

			/** Constructor. */
			private SnapshotReadStorageSystem(String storageSystemName) {
				this.storageSystemName = storageSystemName;
			}

			/** {@inheritDoc} */
			@Override
			public IStore openStore(String storeName) throws StorageException {
				byte[] partitionData = snapshotStore.get(makeMetaDataStoreKey(storageSystemName, storeName));
				if (partitionData == null) {
					// A store missing from the snapshot acts as an empty read-only store instead
					// of an error.
					return new ReadOnlyStore(new InMemoryStore()); // create a dummy
				}

				PartitionKey id = PartitionKey.deserialize(partitionData);
				// The 8-byte serialized key is the data prefix of the partition, just as in the
				// live store.
				return new DelegatingPartitionStore(snapshotStore, id.serialize(), id.toString());
			}

			/** {@inheritDoc} */
			@Override
			public void removeStore(String storeName) throws StorageException {
				throw new StorageException("Cannot remove a store through a read-only snapshot view!");
			}

			/** {@inheritDoc} */
			@Override
			public int getStorageSystemId() {
				return StorageSystemIdManager.getInstance().getOrCreateId(storageSystemName);
			}

			/** {@inheritDoc} */
			@Override
			public IStorageAbbreviator getAbbreviator() {
				// A throwaway live storage system is built here only for its abbreviator; its
				// store methods are never called.
				return new LogicalTableStorageSystem(storageSystemName, getStorageSystemId()).getAbbreviator();
			}
		}

	}

	/** Logical implementation of a storage system. */
	private class LogicalTableStorageSystem implements IStorageSystem {

		/** The storage system name. */
		private final String storageSystemName;

		/** The id for this storage system. */
		private final int storageSystemId;

		/** Constructor. */
		private LogicalTableStorageSystem(String storageSystemName, int storageSystemId) {
			this.storageSystemName = storageSystemName;
			this.storageSystemId = storageSystemId;
		}

		/** {@inheritDoc} */
		@Override
		public IStore openStore(String storeName) throws StorageException {
			throwIfShutdown();
			PartitionKey id = getOrCreateId(storeName);
			return new DelegatingPartitionStore(singletonStore, id.serialize(), id.toString());
		}

		/** Returns the partition id and creates a new one if necessary. */
		private PartitionKey getOrCreateId(String storeName) throws StorageException {
			// This first check runs without locking, so the common case of an existing store is
			// handled quickly.
			Optional<PartitionKey> id = getPartitionId(storageSystemName, storeName);
			if (id.isPresent()) {
				return id.get();
			}
			synchronized (singletonStore) {
				// The check is repeated under the lock, so two threads racing for a new store do
				// not create two partitions.
				id = getPartitionId(storageSystemName, storeName);
				if (id.isPresent()) {
					return id.get();
				}

				int nextPartition = getNextPartitionId(storageSystemName);
				PartitionKey nextKey = new PartitionKey(nextPartition, nextStorePartitionId);
				// Store ids are unique across all storage systems, so each partition prefix
				// differs even in its second int.
				nextStorePartitionId++;

				singletonStore.put(makeMetaDataStoreKey(storageSystemName, storeName), nextKey.serialize());
				return nextKey;
			}
		}

		/** Get the partition id of the given storage system, assigning a new one if necessary. */
		private int getNextPartitionId(String storageSystemName) {
			// This runs only inside the lock on singletonStore, which the HashMap and counter
			// depend on because they are not thread-safe themselves.
			return partitionToIdMapping.computeIfAbsent(storageSystemName, s -> nextStorageSystemPartitionId++);
		}

		/** {@inheritDoc} */
		@Override
		public void removeStore(String storeName) throws StorageException {
			throwIfShutdown();
			deleteLogicalStore(storageSystemName, storeName);
		}

		/** {@inheritDoc} */
		@Override
		public int getStorageSystemId() {
			return storageSystemId;
		}
	}

	/** Key holding the storage system and store partition. */
	protected static final class PartitionKey {

		/** The storage system partition id. */
		private final int storageSystemPartitionId;

		/** The store partition id. */
		private final int storePartitionId;

		/** Constructor. */
		private PartitionKey(int storageSystemPartitionId, int storePartitionId) {
			this.storageSystemPartitionId = storageSystemPartitionId;
			this.storePartitionId = storePartitionId;
		}

		/** Serialize this key. */
		public byte @NonNull [] serialize() {
			// Serialized form: two ints back to back, 8 bytes in total (STORE_PREFIX_LENGTH). For
			// example, (1, 5) serializes to the bytes of int 1 followed by those of int 5.
			return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(storageSystemPartitionId),
					ByteArrayUtils.intToByteArray(storePartitionId));
		}

		/** Deserialize the key. */
		public static @NonNull PartitionKey deserialize(byte[] data) {
			// This needs at least 8 bytes of data; the second int is read at offset Integer.BYTES.
			return new PartitionKey(ByteArrayUtils.readIntFromStartOfArray(data),
					ByteArrayUtils.getIntFromByteArray(data, Integer.BYTES));
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return storageSystemPartitionId + "-" + storePartitionId;
		}
	}

}
