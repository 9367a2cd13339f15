package org.solmerio.engine.persistence.store;

import java.util.Optional;

import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

/**
 * Provides a partitioned storage system. Projects get a partition in it.
 */
public class PartitionedStorageSystemProvider implements IStorageSystemProvider {

	/** The storage system from which projects obtain their partition. */
	private final PartitionedStorageSystem partitionedStorage;

	/** The storage system partitioned */
	private final IStorageSystem underlyingStorage;

	/** Constructs the provider. */
	public PartitionedStorageSystemProvider(IStorageSystem storageSystem) {
		underlyingStorage = storageSystem;
		// One partitioned wrapper is created per provider and reused for every open and remove
		// call.
		partitionedStorage = new PartitionedStorageSystem(storageSystem);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStorageSystem(String partitionName) throws StorageException {
		partitionedStorage.removePartition(partitionName);
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String mainPartitionName) throws StorageException {
		// The identifier is used directly as the partition name.
		return partitionedStorage.getPartition(mainPartitionName);
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// nothing to do here
	}

	/** Returns the underlying storage system which is partitioned. */
	public IStorageSystem getUnderlyingStorageSystem() {
		// This bypasses all partitions and gives access to the whole underlying storage.
		return underlyingStorage;
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> clazz) {
		// No capabilities are supported, so the result is always empty.
		return Optional.empty();
	}

}
