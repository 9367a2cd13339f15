package org.solmerio.engine.persistence.store.mem;

import com.google.common.primitives.UnsignedBytes;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.BatchHandlingStoreBase;

/**
 * {@link org.solmerio.engine.persistence.store.IStore} that keeps its entries in memory, sorted by the unsigned
 * lexicographic order of the keys (the order of the disk based stores). Keys and values are copied on the way in and
 * out, so callers cannot change stored data through their arrays.
 */
public class InMemoryStore extends BatchHandlingStoreBase {

	/** The entries. */
	private final ConcurrentSkipListMap<byte[], byte[]> entries = new ConcurrentSkipListMap<>(
			UnsignedBytes.lexicographicalComparator());

	/** Creates an empty store. */
	public InMemoryStore() {
		super(new LocalLockProvider());
	}

	/** Creates a store holding a copy of the entries of the given store. */
	public InMemoryStore(InMemoryStore other) {
		this();
		// The arrays are never changed in place, so sharing them between the copies is safe.
		entries.putAll(other.entries);
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		throwIfKeyIsNull(key);
		byte[] value = entries.get(key);
		if (value == null) {
			return null;
		}
		return value.clone();
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		throwIfKeyIsNull(key);
		if (value == null) {
			throw new StorageException("Cannot persist null values!");
		}
		entries.put(key.clone(), value.clone());
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		throwIfKeyIsNull(key);
		entries.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		byte[] endKey = generateEndKey(prefix);
		if (endKey == null) {
			entries.tailMap(prefix, true).clear();
		} else {
			entries.subMap(prefix, true, endKey, false).clear();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doScan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback,
			boolean withValues) {
		NavigableMap<byte[], byte[]> range;
		if (endKey == null) {
			range = entries.tailMap(beginKey, true);
		} else if (UnsignedBytes.lexicographicalComparator().compare(beginKey, endKey) >= 0) {
			return;
		} else {
			range = entries.subMap(beginKey, true, endKey, false);
		}
		// The callback gets the stored arrays, which it must not change (see IKeyValueCallback).
		for (Map.Entry<byte[], byte[]> entry : range.entrySet()) {
			if (withValues) {
				callback.callback(entry.getKey(), entry.getValue());
			} else {
				callback.callback(entry.getKey(), null);
			}
		}
	}

	/** Returns the entries (read-only use), sorted by key. */
	/* package */ NavigableMap<byte[], byte[]> getEntries() {
		return entries;
	}
}
