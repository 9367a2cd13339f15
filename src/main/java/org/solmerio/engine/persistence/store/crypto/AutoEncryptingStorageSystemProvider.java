package org.solmerio.engine.persistence.store.crypto;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;

/**
 * Provider whose storage systems encrypt the stores that the schema of the storage system marks as encrypted (see
 * {@link EncryptedStorageHandler#isEncrypted(org.solmerio.engine.persistence.index.schema.SchemaEntry)}): values are
 * written encrypted and read decrypted (see {@link EncryptingStore}), e.g. when plain data is imported into raw stores.
 * The schema is read when a store is opened, so it has to be stored before the encrypted stores are opened.
 */
public class AutoEncryptingStorageSystemProvider extends DelegatingStorageSystemProviderBase {

	/** Constructor. */
	public AutoEncryptingStorageSystemProvider(IStorageSystemProvider delegateProvider) {
		super(delegateProvider);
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
}
