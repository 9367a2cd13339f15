package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Splits one storage system into named partitions, each of which is a storage system of its own. A partition is kept
 * in one store of the underlying storage system (named like the partition), and each store of a partition is a
 * {@link DelegatingPartitionStore} of that store. Removing a partition thus removes a single underlying store.
 */
public class PartitionedStorageSystem {

	/** The storage system holding the partitions. */
	private final IStorageSystem underlyingStorageSystem;

	/** Constructor. */
	public PartitionedStorageSystem(IStorageSystem underlyingStorageSystem) {
		this.underlyingStorageSystem = underlyingStorageSystem;
	}

	/** Returns the storage system of the partition with the given name, creating the partition if needed. */
	public IStorageSystem getPartition(String partitionName) throws StorageException {
		IStore partitionStore = underlyingStorageSystem.openStore(partitionName);
		int storageSystemId = StorageSystemIdManager.getInstance().getOrCreateId(partitionName);
		return new PartitionStorageSystem(partitionStore, storageSystemId);
	}

	/** Removes the partition with the given name and all of its stores. */
	public void removePartition(String partitionName) throws StorageException {
		StorageSystemIdManager.getInstance().removeStorageSystem(partitionName);
		underlyingStorageSystem.removeStore(partitionName);
	}

	/** The storage system of one partition. */
	private static class PartitionStorageSystem implements IStorageSystem {

		/** The underlying store holding all stores of the partition. */
		private final IStore partitionStore;

		/** The id of the storage system. */
		private final int storageSystemId;

		/** Constructor. */
		private PartitionStorageSystem(IStore partitionStore, int storageSystemId) {
			this.partitionStore = partitionStore;
			this.storageSystemId = storageSystemId;
		}

		/** {@inheritDoc} */
		@Override
		public IStore openStore(String storeName) {
			return new DelegatingPartitionStore(partitionStore, storeName);
		}

		/** {@inheritDoc} */
		@Override
		public void removeStore(String storeName) throws StorageException {
			partitionStore.removeByPrefix(DelegatingPartitionStore.buildStoragePathPrefix(storeName));
		}

		/** {@inheritDoc} */
		@Override
		public int getStorageSystemId() {
			return storageSystemId;
		}
	}
}
