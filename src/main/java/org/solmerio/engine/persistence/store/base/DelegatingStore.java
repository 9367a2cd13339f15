/*
 * Forwards every store operation unchanged to the store given at construction, keeping no state
 * besides that store. A subclass overrides only the operations it decorates, and all others reach
 * the wrapped store directly. Each overload forwards on its own, so the prefix scans, the
 * multi-prefix scans and removeByPrefix never pass through an overridden range scan or remove of
 * this class.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link IStore} that forwards all operations to another store. Subclasses override the operations they decorate.
 */
public class DelegatingStore implements IStore {

	/** The store all operations are forwarded to. */
	protected final IStore store;

	/** Constructor. */
	public DelegatingStore(IStore store) {
		// The wrapped store is kept as given, with no null check; a null delegate fails only on
		// the first forwarded call.
		this.store = store;
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		// The key is passed on unchecked, so handling of a null key rests with the wrapped store.
		return store.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		return store.get(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		store.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		store.put(keysValues);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		store.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		store.remove(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		// Goes to the delegate's removeByPrefix rather than this class's remove overloads, so a
		// subclass that only overrides remove does not see prefix removals.
		store.removeByPrefix(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		store.scan(startKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		// Calls the delegate's prefix scan, not this class's range scan, so a subclass decorating
		// range scans must override this overload as well to cover prefix scans.
		store.scan(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		store.scan(prefixes, callbacks);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		store.scanKeys(startKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		store.scanKeys(prefixes, callbacks);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String lockName) {
		return store.obtainLock(lockName);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> clazz) {
		// The capability object comes from the wrapped store, so work done through it does not
		// pass through this wrapper's overrides.
		return store.getCapability(clazz);
	}
}
