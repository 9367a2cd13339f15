package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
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
 * Store that collects the changes (puts and removals) to another store in memory until they are {@link #commit()
 * committed} to it in one batch or {@link #rollback() discarded}. Reads see the collected changes on top of the
 * other store. Not meant to be used by several threads at once.
 */
public class TransactionalStore extends StoreBase {

	/** The order of the keys in the stores. */
	private static final Comparator<byte[]> KEY_ORDER = UnsignedBytes.lexicographicalComparator();

	/** The store the changes are committed to. */
	private final IStore store;

	/** The changed entries by key; an empty {@link Optional} marks a removed key. */
	private final NavigableMap<byte[], Optional<byte[]>> changes = new TreeMap<>(KEY_ORDER);

	/** Constructor. */
	public TransactionalStore(IStore store) {
		this.store = store;
	}

	/** Writes the collected changes to the underlying store and starts a new transaction. */
	public synchronized void commit() throws StorageException {
		PairList<byte[], byte[]> puts = new PairList<>();
		List<byte[]> removals = new ArrayList<>();
		for (Map.Entry<byte[], Optional<byte[]>> change : changes.entrySet()) {
			if (change.getValue().isPresent()) {
				puts.add(change.getKey(), change.getValue().get());
			} else {
				removals.add(change.getKey());
			}
		}
		if (!removals.isEmpty()) {
			store.remove(removals);
		}
		if (!puts.isEmpty()) {
			store.put(puts);
		}
		changes.clear();
	}

	/** Discards the collected changes and starts a new transaction. */
	public synchronized void rollback() {
		changes.clear();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		Optional<byte[]> change = changes.get(key);
		if (change != null) {
			return change.orElse(null);
		}
		return store.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>(store.get(keys));
		for (int i = 0; i < keys.size(); i++) {
			Optional<byte[]> change = changes.get(keys.get(i));
			if (change != null) {
				values.set(i, change.orElse(null));
			}
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		throwIfKeyIsNull(key);
		changes.put(key, Optional.of(value));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void remove(byte @NonNull [] key) throws StorageException {
		throwIfKeyIsNull(key);
		changes.put(key, Optional.empty());
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void remove(List<byte @NonNull []> keys) throws StorageException {
		for (byte[] key : keys) {
			remove(key);
		}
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
	 * Returns the entries of the given key range (end exclusive, {@code null} for no end) as seen through the collected
	 * changes, sorted by key.
	 */
	private synchronized NavigableMap<byte[], byte[]> mergeRange(byte[] startKey, byte @Nullable [] endKey)
			throws StorageException {
		PairList<byte[], byte[]> storedEntries = new PairList<>();
		store.scan(startKey, endKey, new KeyValueCollectingCallback(storedEntries));
		NavigableMap<byte[], byte[]> result = new TreeMap<>(KEY_ORDER);
		for (int i = 0; i < storedEntries.size(); i++) {
			result.put(storedEntries.getFirst(i), storedEntries.getSecond(i));
		}

		NavigableMap<byte[], Optional<byte[]>> changesInRange;
		if (endKey == null) {
			changesInRange = changes.tailMap(startKey, true);
		} else {
			changesInRange = changes.subMap(startKey, true, endKey, false);
		}
		for (Map.Entry<byte[], Optional<byte[]>> change : changesInRange.entrySet()) {
			if (change.getValue().isPresent()) {
				result.put(change.getKey(), change.getValue().get());
			} else {
				result.remove(change.getKey());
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
