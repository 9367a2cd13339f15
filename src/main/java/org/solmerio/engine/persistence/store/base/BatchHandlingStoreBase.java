/*
 * Turns batch get, put and remove calls into one single-key call per entry, taken in list order,
 * so a subclass only has to supply the single-key operations and doScan. Both scan variants lead
 * to doScan and differ only in whether values are requested. Lock requests go to the lock provider
 * passed in at construction.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Abstract {@link IStore} base class that provides batch handling capabilities.
 * 
 * <ul>
 * <li>Batch read and write operations are implemented via single read/write
 * operations.</li>
 * </ul>
 */
public abstract class BatchHandlingStoreBase extends StoreBase {

	/** Provider for {@link Lock} instances. */
	private final ILockProvider lockProvider;

	/** Constructor. */
	protected BatchHandlingStoreBase(ILockProvider lockProvider) {
		this.lockProvider = lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte @NonNull []> keys) throws StorageException {
		return CollectionUtils.mapWithException(keys, this::get);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); ++i) {
			// Pairs are written one at a time, so if a put throws partway, the pairs before it
			// stay stored.
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		for (byte[] key : keys) {
			// Keys are removed one by one, so a failure leaves the earlier keys already removed.
			remove(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		// Passing true asks doScan to deliver values along with keys, while scanKeys passes false.
		doScan(beginKey, endKey, callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		if (beginKey == null) {
			// doScan requires a non-null begin key, so a null one is replaced by an empty array.
			doScan(new byte[] {}, endKey, callback, false);
		} else {
			doScan(beginKey, endKey, callback, false);
		}
	}

	/** Performs the actual scan, optionally including the values. */
	protected abstract void doScan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback,
			boolean withValues) throws StorageException;

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		return lockProvider.obtainLock(suffix);
	}

}
