package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Decorator that records all changes (delta) that are made via this store.
 */
public class RecordingStore extends DelegatingStore {

	/** The type of operation performed. */
	private enum EOperationType {

		/** A put or overwrite operation was performed. */
		PUT,

		/** A remove operation was performed. */
		REMOVE
	}

	/** Mapping of keys to the state they were last modified into. */
	private final Map<StorageKey, EOperationType> lastOperation = new HashMap<>();

	/** Creates a store that delegate to the given store. */
	public RecordingStore(IStore delegate) {
		super(delegate);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// A write that matches the stored bytes is neither passed on nor recorded, so the delta
		// lists only real changes.
		byte[] oldValue = store.get(key);
		if (oldValue != null && Arrays.equals(oldValue, value)) {
			return;
		}

		store.put(key, value);
		// Only the latest operation per key is kept, so a key that is removed and then put again
		// ends up as PUT.
		lastOperation.put(new StorageKey(key), EOperationType.PUT);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// The old values are read in one batch and are matched to the inputs by index; this relies
		// on the returned list having the same order as the keys.
		List<byte[]> oldValues = store.get(keysValues.extractFirstList());

		PairList<byte[], byte[]> reduced = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] oldValue = oldValues.get(i);
			byte[] value = keysValues.getSecond(i);
			if (oldValue == null || !Arrays.equals(oldValue, value)) {
				byte[] key = keysValues.getFirst(i);
				lastOperation.put(new StorageKey(key), EOperationType.PUT);
				reduced.add(key, value);
			}
		}

		// The delegate is skipped when every value was unchanged.
		if (!reduced.isEmpty()) {
			store.put(reduced);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		// Removing a key that is already missing records nothing.
		if (store.get(key) == null) {
			return;
		}

		store.remove(key);
		lastOperation.put(new StorageKey(key), EOperationType.REMOVE);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		List<byte[]> oldValues = store.get(keys);

		List<byte[]> reducedKeys = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			if (oldValues.get(i) != null) {
				byte[] key = keys.get(i);
				reducedKeys.add(key);
				lastOperation.put(new StorageKey(key), EOperationType.REMOVE);
			}
		}

		if (!reducedKeys.isEmpty()) {
			store.remove(reducedKeys);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {

		/*
		 * Record all keys affected by the prefix removal before delegating.
		 */
		for (byte[] key : StorageUtils.listKeysStartingWith(prefix, this)) {
			// The keys are listed through this store before the removal; afterwards none would
			// match.
			lastOperation.put(new StorageKey(key), EOperationType.REMOVE);
		}
		super.removeByPrefix(prefix);
	}

	/**
	 * Returns the delta of all changes made.
	 */
	public KeyDelta obtainDelta() {
		List<StorageKey> added = new ArrayList<>();
		List<StorageKey> removed = new ArrayList<>();

		for (Map.Entry<StorageKey, EOperationType> entry : lastOperation.entrySet()) {
			switch (entry.getValue()) {
			case PUT:
				added.add(entry.getKey());
				break;
			case REMOVE:
				removed.add(entry.getKey());
				break;
			}
		}

		// Keys written in this store and then removed again still show up as removed.
		return new KeyDelta(added, removed);
	}
}
