package org.solmerio.engine.persistence.store.base;

import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * {@link IStorageSystemProvider} that forwards to another provider and lets subclasses wrap every store opened through
 * the storage systems it provides (see {@link #wrapStore(IStore, String, String)}), e.g. for monitoring or profiling.
 */
public abstract class DelegatingStorageSystemProviderBase implements IStorageSystemProvider {

	/** The provider all operations are forwarded to. */
	protected final IStorageSystemProvider delegateProvider;

	/** Constructor. */
	protected DelegatingStorageSystemProviderBase(IStorageSystemProvider delegateProvider) {
		this.delegateProvider = delegateProvider;
	}

	/** Wraps a store opened in the storage system of the given name. By default the store is returned as it is. */
	protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
		return store;
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemIdentifier) throws StorageException {
		IStorageSystem storageSystem = delegateProvider.openStorageSystem(storageSystemIdentifier);
		return new DelegatingStorageSystemBase(storageSystem) {
			@Override
			public IStore openStore(String storeName) throws StorageException {
				return wrapStore(super.openStore(storeName), storeName, storageSystemIdentifier);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public void removeStorageSystem(String storageSystemIdentifier) throws StorageException {
		delegateProvider.removeStorageSystem(storageSystemIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws StorageException {
		delegateProvider.close();
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> clazz) {
		return delegateProvider.getCapability(clazz);
	}

	/** {@inheritDoc} */
	@Override
	public void warmUpStorageSystem(InternalProjectId internalProjectId) throws StorageException {
		delegateProvider.warmUpStorageSystem(internalProjectId);
	}
}
