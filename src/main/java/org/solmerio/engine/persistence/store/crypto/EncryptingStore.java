package org.solmerio.engine.persistence.store.crypto;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.AbstractValueTransformingStore;

/**
 * Store that encrypts the values it writes to the wrapped store with the primary key and decrypts the values it reads
 * (with any known key), as stores with the
 * {@link org.solmerio.engine.persistence.index.schema.EStorageOption#ENCRYPTED} option keep them (see
 * {@link EncryptedStorageHandler}). Keys are stored unchanged.
 */
public class EncryptingStore extends AbstractValueTransformingStore {

	/** Constructor. */
	public EncryptingStore(IStore store) {
		super(store);
	}

	/** Encrypts the given value. */
	@Override
	protected byte[] applyTransformation(byte[] value) throws StorageException {
		return EncryptedStorageHandler.encrypt(value, EncryptedStorageHandler.getPrimaryKey());
	}

	/** Decrypts the given value; {@code null} (no value) stays {@code null}. */
	@Override
	protected byte[] reverseTransformation(byte[] value) throws StorageException {
		if (value == null) {
			return null;
		}
		return EncryptedStorageHandler.decryptWithAnyKey(value);
	}
}
