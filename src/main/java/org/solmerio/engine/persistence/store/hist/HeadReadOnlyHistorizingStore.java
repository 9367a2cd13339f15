package org.solmerio.engine.persistence.store.hist;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.google.common.primitives.UnsignedBytes;

/**
 * Read-only view of the head versions of a store on the historized layout (see {@link HistorizingStoreBase}): the
 * entries are the current values under their plain keys, removed entries are left out.
 */
public class HeadReadOnlyHistorizingStore extends HistorizingStoreBase {

	/** The order of the keys in the stores. */
	private static final Comparator<byte[]> KEY_ORDER = UnsignedBytes.lexicographicalComparator();

	/** Constructor. */
	public HeadReadOnlyHistorizingStore(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		return toHeadValue(store.get(createHeadKey(key)));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		List<byte[]> headKeys = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			headKeys.add(createHeadKey(key));
		}
		List<byte[]> values = new ArrayList<>(store.get(headKeys));
		values.replaceAll(HeadReadOnlyHistorizingStore::toHeadValue);
		return values;
	}

	/** Returns the value of the entry for the given stored head value ({@code null} if removed). */
	private static byte @Nullable [] toHeadValue(byte @Nullable [] storedValue) {
		if (isDeletionValue(storedValue)) {
			return null;
		}
		return storedValue;
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		store.scan(prefix, new HeadFilteringCallback(prefix, true, null, callback));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * As the timestamp suffix may sort behind the end key, the underlying store is scanned from the start key to its end.
	 */
	@Override
	public void scan(byte @NonNull [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		store.scan(startKey, null, new HeadFilteringCallback(startKey, false, endKey, callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		// the values are needed to leave out removed entries
		scan(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		if (startKey == null) {
			startKey = new byte[0];
		}
		scan(startKey, endKey, callback);
	}

	/** Fails, as the store is read-only. */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		throw createReadOnlyException();
	}

	/** Fails, as the store is read-only. */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		throw createReadOnlyException();
	}

	/** Fails, as the store is read-only. */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		throw createReadOnlyException();
	}

	/** Fails, as the store is read-only. */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		throw createReadOnlyException();
	}

	/** Fails, as the store is read-only. */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		throw createReadOnlyException();
	}

	/** Creates the exception for write attempts. */
	private static StorageException createReadOnlyException() {
		return new StorageException("The head view of a historized store is read-only!");
	}

	/**
	 * Passes the head versions of the entries whose keys lie in a range (or start with a prefix) on to another
	 * callback, with the plain keys.
	 */
	private static class HeadFilteringCallback implements IKeyValueCallback {

		/** The inclusive lower bound (or the prefix) of the plain keys. */
		private final byte[] startKeyOrPrefix;

		/** The exclusive upper bound of the plain keys; {@code null} for no bound. */
		private final byte @Nullable [] endKey;

		/** Whether {@link #startKeyOrPrefix} is a prefix or a lower bound. */
		private final boolean isPrefix;

		/** The callback receiving the head entries. */
		private final IKeyValueCallback delegate;

		/** Constructor. */
		private HeadFilteringCallback(byte[] startKeyOrPrefix, boolean isPrefix, byte @Nullable [] endKey,
				IKeyValueCallback delegate) {
			this.startKeyOrPrefix = startKeyOrPrefix;
			this.isPrefix = isPrefix;
			this.endKey = endKey;
			this.delegate = delegate;
		}

		/** {@inheritDoc} */
		@Override
		public void callback(byte[] key, byte[] value) {
			if (!isHeadKey(key) || isDeletionValue(value)) {
				return;
			}
			byte[] plainKey = stripTimestampSuffix(key);
			if (isPrefix) {
				if (plainKey.length < startKeyOrPrefix.length) {
					return;
				}
			} else if (KEY_ORDER.compare(plainKey, startKeyOrPrefix) < 0
					|| (endKey != null && KEY_ORDER.compare(plainKey, endKey) >= 0)) {
				return;
			}
			delegate.callback(plainKey, value);
		}
	}
}
