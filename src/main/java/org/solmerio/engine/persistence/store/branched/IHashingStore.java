package org.solmerio.engine.persistence.store.branched;

import com.google.common.hash.HashCode;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Variant of {@link IStore}, which allows calculating and retrieving the hashes
 * for keys in a potentially more efficient manner.
 * Thereby, iterating over all keys in this store implementation is allowed to be
 * way more expensive than getting the hash values.
 * Especially, the trade off between storing key and value at the same time versus
 * reading only keys and hashes can make the latter solution more efficient, especially
 * if the size of values is significantly larger than the hash values.
 */
public interface IHashingStore extends IStore {

	/** Special return value for {@link #getHash(byte[])}. */
	HashCode NULL = HashCode.fromInt(-1);

	/**
	 * Retrieves the hash of the value of the given key in this writeable transaction.
	 *
	 * @return {@link #NULL} if the key does not exist (or there was no value
	 *         written), or the hash value otherwise.
	 */
	public HashCode getHash(byte[] key) throws StorageException;

	/**
	 * Retrieves the hashes of the values of the given keys in this writeable transaction.
	 *
	 * @return {@link #NULL} if the respective key does not exist (or there was
	 *         no value written), or the hash value otherwise.
	 */
	public List<HashCode> getHash(List<byte[]> key) throws StorageException;

	/** Calculates the hash for the given byte array. */
	public HashCode calculateHash(byte[] data);
}
