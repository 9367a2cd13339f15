package org.solmerio.engine.persistence.store.crypto;

import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Provider whose storage systems encrypt the stores that the schema of the storage system marks as encrypted (see
 * {@link EncryptedStorageHandler#isEncrypted(org.solmerio.engine.persistence.index.schema.SchemaEntry)}): values are
 * written encrypted and read decrypted (see {@link EncryptingStore}), e.g. when plain data is imported into raw stores.
 * The schema is read when a store is opened, so it has to be stored before the encrypted stores are opened.
 */
public class AutoEncryptingStorageSystemProvider implements IStorageSystemProvider {

	/** The provider of the underlying storage systems. */
	private final IStorageSystemProvider delegateProvider;

	/** Constructor. */
	public AutoEncryptingStorageSystemProvider(IStorageSystemProvider delegateProvider) {
		this.delegateProvider = delegateProvider;
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemIdentifier) throws StorageException {
		IStorageSystem storageSystem = delegateProvider.openStorageSystem(storageSystemIdentifier);
		return new DelegatingStorageSystemBase(storageSystem) {
			@Override
			public IStore openStore(String storeName) throws StorageException {
				IStore store = super.openStore(storeName);
				IndexSchema schema = IndexSchema.load(delegateStorageSystem);
				if (schema != null && EncryptedStorageHandler.isEncrypted(schema.getEntry(storeName))) {
					return new EncryptingStore(store);
				}
				return store;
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
