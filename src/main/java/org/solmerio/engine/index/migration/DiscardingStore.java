/*
 * Stands in for a store that has been removed: writes (put, remove, removeByPrefix) return without
 * effect, while reads, scans, locking and capability lookups throw UnsupportedOperationException.
 * RenamingAndRemovingStorageSystem returns a new instance whenever a requested name matches its
 * deleted-store patterns, so writers keep working while any reader fails at once. The class holds
 * no state, so instances are interchangeable.
 */
package org.solmerio.engine.index.migration;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This is a migration store that discards any write operations. That way a store
 * can be removed without breaking client code that writes to the store.
 */
public class DiscardingStore implements IStore {

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) {
		// Reads throw rather than return null, so a caller cannot mistake a removed store for one
		// that merely lacks the key.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) {
		// discard arguments
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) {
		// discard arguments
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) {
		// discard arguments
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) {
		// discard arguments
	}

	/**
	 * Prefix removal is dropped like the other writes, so clearing a removed store succeeds with
	 * nothing to clear.
	 */
	public void removeByPrefix(byte[] prefix) {
		// discard arguments
	}

	/**
	 * Every scan and scanKeys overload throws, including the list forms with one callback per
	 * prefix.
	 */
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	public void scan(byte[] prefix, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	public void scan(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) {
		throw new UnsupportedOperationException();
	}

	public void scanKeys(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) {
		throw new UnsupportedOperationException();
	}

	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	public void scanKeys(byte[] prefix, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Callers that take a lock before writing fail here, even though the writes themselves would
	 * be accepted.
	 */
	public Lock obtainLock(String suffix) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws instead of returning an empty Optional, so probing for a capability fails rather than
	 * reporting none.
	 */
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
		throw new UnsupportedOperationException();
	}

}
