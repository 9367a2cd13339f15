package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for use-cases which only need to know whether a key exists within the index, i.e., without storing a value.
 * <p>
 * This index actually only decorates an {@link IStore}, similar to other {@link IUtilityIndex utility} implementations.
 */
public final class KeysOnlyIndex extends IndexBase implements IUtilityIndex {

	/**
	 * The shared value is empty, so a stored key takes no value space; hasKey relies on an
	 * existing key returning non-null even for this empty value.
	 */
	private static final byte[] DUMMY_VALUE = new byte[0];

	public KeysOnlyIndex(IStore store) {
		super(store);
	}

	/**
	 * Check if the provided key exists within the index.
	 */
	public boolean hasKey(String key) throws StorageException {
		return store.getWithString(key) != null;
	}

	/** Stores the given key in the index. */
	public void storeKey(String key) throws StorageException {
		store.putWithString(key, DUMMY_VALUE);
	}

	/** Stores the given keys in the index. */
	public void storeKeys(List<String> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// Builds one value per key so that zip pairs each key with the same shared empty array.
		keys.forEach(key -> values.add(DUMMY_VALUE));

		store.putWithStrings(PairList.zip(keys, values));
	}

	/** Lists the keys of the index having the given prefix as a stream of strings. */
	public Stream<String> streamKeysStartingWith(String prefix) throws StorageException {
		return StorageUtils.listKeysStartingWith(prefix, store).stream().map(StringUtils::bytesToString);
	}

	/** Removes the key from the index. */
	public void removeKey(String key) throws StorageException {
		store.removeWithString(key);
	}

	/** Removes the keys from the index. */
	public void removeKeys(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}

	/** Lists all keys of the index as a list of strings. */
	public List<String> listKeys() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}

	/**
	 * Clears the index.
	 */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** {@inheritDoc} */
	@Override
	public IStore getWrappedStore() {
		// Returns the store passed to the constructor, not the ConvenientStore wrapper around it.
		return store.getWrappedStore();
	}
}
