package org.solmerio.engine.persistence.store;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;

/** Base interface for a typed storage. */
public interface IStore extends ILockProvider {

	/** Returns the value for the given key or {@code null} if it does not exist. */
	byte @Nullable [] get(byte @NonNull [] key) throws StorageException;

	/**
	 * Returns the values for the given keys. The returned list has the same order and
	 * dimension as the given key list. If an entry does not exist {@code null} is
	 * returned for this key.
	 */
	List<byte @Nullable []> get(List<byte @NonNull []> key) throws StorageException;

	/**
	 * Stores the given value for the given key. If the key already exists its value
	 * is replaced.
	 */
	void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException;

	/**
	 * Stores the given pairs of key and values. If a key already exists its value is
	 * replaced.
	 */
	void put(PairList<byte @NonNull [], byte @NonNull []> batch) throws StorageException;

	/** Removes the value for the given key (if it exists). */
	void remove(byte @NonNull [] key) throws StorageException;

	/** Removes all given keys (if they exist). */
	void remove(List<byte @NonNull []> key) throws StorageException;

	/** Removes all entries whose key starts with the given prefix. */
	void removeByPrefix(byte @NonNull [] prefix) throws StorageException;

	/**
	 * Scans the storage for all keys between {@code startKey} and
	 * {@code endKey}. A {@code null} argument is interpreted as 'scan all remaining
	 * storage'.
	 */
	void scan(byte @NonNull [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException;

	/** Scans the storage for all keys with the given {@code prefix}. */
	void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException;

	/**
	 * Scans the storage for all keys with the given {@code prefixes}.
	 * <p>
	 * <b>Important:</b>The prefixes must not be contained in each other and must be
	 * sorted ascending.
	 */
	void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException;

	/**
	 * Scans the storage for all keys with the given {@code prefixes}.
	 * <p>
	 * <b>Important:</b>The prefixes must not be contained in each other and must be
	 * sorted ascending.
	 */
	default void scan(List<byte @NonNull []> prefixes, IKeyValueCallback callback) throws StorageException {
		// Every prefix gets the same callback instance. That single callback receives entries from
		// all prefixes, which is why IKeyValueCallback requires thread safety.
		scan(prefixes, Collections.nCopies(prefixes.size(), callback));
	}

	/**
	 * Scans the keys of the storage between {@code startKey} and {@code endKey}. A
	 * {@code null} argument is interpreted as 'scan all remaining keys of the
	 * storage'.
	 */
	void scanKeys(byte @Nullable [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException;

	/** Scans the storage for all keys with the given {@code prefix}. */
	void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException;

	/**
	 * Scans the storage for all keys with the given {@code prefixes}.
	 * <p>
	 * <b>Important:</b>The prefixes must not be contained in each other and must be
	 * sorted ascending.
	 */
	void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException;

	/**
	 * Scans the storage for all keys with the given {@code prefixes}.
	 * <p>
	 * <b>Important:</b>The prefixes must not be contained in each other and must be
	 * sorted ascending.
	 */
	default void scanKeys(List<byte @NonNull []> prefixes, IKeyValueCallback callback) throws StorageException {
		// Every prefix shares the same callback, so the thread-safety requirement of
		// IKeyValueCallback applies here as well.
		scanKeys(prefixes, Collections.nCopies(prefixes.size(), callback));
	}

	/**
	 * Obtains a lock with the given name to allow shared or separate access to the
	 * storage.
	 */
	@Override
	Lock obtainLock(String lockName);

	/**
	 * Convenience method that calls {@link #obtainLock(String)} internally with
	 * some specific name.
	 */
	default void performWithLock(RunnableWithException<StorageException> lockAction) throws StorageException {
		// All callers of the single-argument overload share this one lock name. Their actions on
		// this store therefore run one at a time.
		String lockNameSuffix = "perform-with-lock";
		performWithLock(lockAction, lockNameSuffix);
	}

	/**
	 * Convenience method that calls {@link #obtainLock(String)} internally with
	 * the given suffix. This is helpful, if multiple calls to
	 * {@link #performWithLock(RunnableWithException)} should be possible on the
	 * same storage, but only one {@code lockAction} should perform at a time.
	 */
	default void performWithLock(RunnableWithException<StorageException> lockAction, String lockNameSuffix)
			throws StorageException {
		// The suffix is passed unchanged as the lock name. Callers using the same suffix contend
		// for the same lock.
		Lock lock = obtainLock(lockNameSuffix);
		// The lock is acquired before the try, so unlock only runs once the lock is held. The
		// finally releases it even when the action throws.
		lock.lock();
		try {
			lockAction.run();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the corresponding capability.
	 * 
	 * @return an {@link Optional} instance, which contains the capability, if it is supported otherwise it is empty.
	 */
	<T extends IStoreCapability> Optional<T> getCapability(Class<T> clazz);
}
