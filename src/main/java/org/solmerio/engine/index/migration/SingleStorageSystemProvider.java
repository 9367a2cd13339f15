package org.solmerio.engine.index.migration;

import java.util.Optional;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Storage system provider that always returns the same storage system,
 * regardless of the requested name. Removal of storage systems is not
 * supported.
 */
public class SingleStorageSystemProvider implements IStorageSystemProvider {

	/**
	 * Shared by every open call, so closing it through close() also closes each storage system
	 * this provider has handed out.
	 */
	private final IStorageSystem storageSystem;

	public SingleStorageSystemProvider(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	@Override
	public void removeStorageSystem(String partitionName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		// The name is ignored, so global and project systems all resolve to this one instance.
		return storageSystem;
	}

	public void close() throws StorageException {
		storageSystem.close();
	}

	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// Always empty: this provider advertises no capabilities.
		return Optional.empty();
	}

}
