package org.solmerio.engine.persistence.store.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class for {@link IStore} implementations. Implements the prefix scans and the removal by prefix on top of the
 * range scans and the batch removal, and offers no capabilities.
 */
public abstract class StoreBase implements IStore {

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		scan(prefix, generateEndKey(prefix), callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		checkSameSize(prefixes, callbacks);
		for (int i = 0; i < prefixes.size(); i++) {
			scan(prefixes.get(i), callbacks.get(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(prefix, generateEndKey(prefix), callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		checkSameSize(prefixes, callbacks);
		for (int i = 0; i < prefixes.size(); i++) {
			scanKeys(prefixes.get(i), callbacks.get(i));
		}
	}

	/** Fails if the prefixes and callbacks do not pair up. */
	private static void checkSameSize(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) {
		if (prefixes.size() != callbacks.size()) {
			throw new IllegalArgumentException(
					"Got " + prefixes.size() + " prefixes but " + callbacks.size() + " callbacks");
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Collects the keys with the prefix and removes them in one batch.
	 */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, new KeyCollectingCallback(keys));
		if (!keys.isEmpty()) {
			remove(keys);
		}
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> clazz) {
		return Optional.empty();
	}

	/** Throws a {@link StorageException} if the given key is {@code null}. */
	protected static void throwIfKeyIsNull(byte @Nullable [] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Keys may not be null!");
		}
	}

	/**
	 * Returns the exclusive end key of a scan over all keys with the given prefix, or {@code null} if the scan has to
	 * run to the end of the store (see {@link StorageUtils#generatePrefixEndKey(byte[])}).
	 */
	protected static byte @Nullable [] generateEndKey(byte[] prefix) {
		return StorageUtils.generatePrefixEndKey(prefix);
	}
}
