package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.lib.commons.collections.PairList;

import com.google.common.primitives.UnsignedBytes;

/**
 * A store collecting its puts and removals in a change store, on top of an underlying store (which is ignored
 * while the store is {@link #clear() cleared}). Values in the change store start with {@link #PUT_MARKER} or are
 * the single {@link #REMOVAL_MARKER}. The transactional stores and storage systems of this package build on it.
 */
class ChangeCollectingStore extends StoreBase {

	/** The order of the keys in the stores. */
	private static final Comparator<byte[]> KEY_ORDER = UnsignedBytes.lexicographicalComparator();

	/** Marker of a put entry in a change store; the value follows. */
	private static final byte PUT_MARKER = 1;

	/** Marker of a removal in a change store. */
	private static final byte REMOVAL_MARKER = 0;

	/** The underlying store. */
	IStore store;

	/** The collected changes. */
	private final IStore changes;

	/** Whether the underlying store counts as empty (it was removed in this transaction). */
	boolean cleared = false;

	/** Constructor. */
	ChangeCollectingStore(IStore store, IStore changes) {
		this.store = store;
		this.changes = changes;
	}

	/** Makes the store appear empty. */
	synchronized void clear() throws StorageException {
		discardChanges();
		cleared = true;
	}

	/** Removes all collected changes. */
	synchronized void discardChanges() throws StorageException {
		changes.removeByPrefix(new byte[0]);
	}

	/** Drops the collected changes after they were committed to the given (new) underlying store. */
	synchronized void startNewTransaction(IStore committedStore) throws StorageException {
		discardChanges();
		store = committedStore;
		cleared = false;
	}

	/** Applies the collected changes to the given store. */
	synchronized void applyChangesTo(IStore target) throws StorageException {
		PairList<byte[], byte[]> changeEntries = new PairList<>();
		changes.scan(new byte[0], new KeyValueCollectingCallback(changeEntries));
		PairList<byte[], byte[]> puts = new PairList<>();
		List<byte[]> removals = new ArrayList<>();
		for (int i = 0; i < changeEntries.size(); i++) {
			Optional<byte[]> value = decode(changeEntries.getSecond(i));
			if (value.isPresent()) {
				puts.add(changeEntries.getFirst(i), value.get());
			} else {
				removals.add(changeEntries.getFirst(i));
			}
		}
		if (!removals.isEmpty()) {
			target.remove(removals);
		}
		if (!puts.isEmpty()) {
			target.put(puts);
		}
	}

	/** Returns the value of a change entry, empty for a removal. */
	private static Optional<byte[]> decode(byte[] change) {
		if (change[0] == REMOVAL_MARKER) {
			return Optional.empty();
		}
		return Optional.of(Arrays.copyOfRange(change, 1, change.length));
	}

	/** Returns the change entry for a put of the value. */
	private static byte[] encodePut(byte[] value) {
		byte[] change = new byte[value.length + 1];
		change[0] = PUT_MARKER;
		System.arraycopy(value, 0, change, 1, value.length);
		return change;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		byte[] change = changes.get(key);
		if (change != null) {
			return decode(change).orElse(null);
		}
		if (cleared) {
			return null;
		}
		return store.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		List<byte[]> values;
		if (cleared) {
			values = new ArrayList<>();
			for (int i = 0; i < keys.size(); i++) {
				values.add(null);
			}
		} else {
			values = new ArrayList<>(store.get(keys));
		}
		List<byte[]> changeValues = changes.get(keys);
		for (int i = 0; i < keys.size(); i++) {
			byte[] change = changeValues.get(i);
			if (change != null) {
				values.set(i, decode(change).orElse(null));
			}
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		changes.put(key, encodePut(value));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void put(PairList<byte @NonNull [], byte @NonNull []> keysValues)
			throws StorageException {
		PairList<byte[], byte[]> encoded = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			encoded.add(keysValues.getFirst(i), encodePut(keysValues.getSecond(i)));
		}
		changes.put(encoded);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void remove(byte @NonNull [] key) throws StorageException {
		changes.put(key, new byte[] { REMOVAL_MARKER });
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void remove(List<byte @NonNull []> keys) throws StorageException {
		PairList<byte[], byte[]> removals = new PairList<>();
		for (byte[] key : keys) {
			removals.add(key, new byte[] { REMOVAL_MARKER });
		}
		changes.put(removals);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		for (Map.Entry<byte[], byte[]> entry : mergeRange(startKey, endKey).entrySet()) {
			callback.callback(entry.getKey(), entry.getValue());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		if (startKey == null) {
			startKey = new byte[0];
		}
		for (byte[] key : mergeRange(startKey, endKey).keySet()) {
			callback.callback(key, null);
		}
	}

	/**
	 * Returns the entries of the given key range (end exclusive, null for no end) as seen through the collected
	 * changes, sorted by key.
	 */
	private synchronized TreeMap<byte[], byte[]> mergeRange(byte[] startKey, byte @Nullable [] endKey)
			throws StorageException {
		TreeMap<byte[], byte[]> result = new TreeMap<>(KEY_ORDER);
		if (!cleared) {
			PairList<byte[], byte[]> storedEntries = new PairList<>();
			store.scan(startKey, endKey, new KeyValueCollectingCallback(storedEntries));
			for (int i = 0; i < storedEntries.size(); i++) {
				result.put(storedEntries.getFirst(i), storedEntries.getSecond(i));
			}
		}
		PairList<byte[], byte[]> changeEntries = new PairList<>();
		changes.scan(startKey, endKey, new KeyValueCollectingCallback(changeEntries));
		for (int i = 0; i < changeEntries.size(); i++) {
			Optional<byte[]> value = decode(changeEntries.getSecond(i));
			if (value.isPresent()) {
				result.put(changeEntries.getFirst(i), value.get());
			} else {
				result.remove(changeEntries.getFirst(i));
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String lockName) {
		return store.obtainLock(lockName);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> clazz) {
		return store.getCapability(clazz);
	}
}
