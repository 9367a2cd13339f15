package org.solmerio.engine.persistence.store.base;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.TimeoutException;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for stores on databases whose operations may time out (e.g. under load): each operation is retried after
 * a {@link TimeoutException}, up to {@link #MAX_ATTEMPTS} attempts, waiting between the attempts (see
 * {@link #handleTimeout(TimeoutException)}). Subclasses implement the single attempts ({@code do...} methods). The
 * entries found by a scan are passed on only after the scan succeeded, so a retried scan reports no entry twice.
 */
public abstract class AutoRetryStoreBase extends StoreBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximum number of attempts of an operation. */
	private static final int MAX_ATTEMPTS = 10;

	/** The time to wait after a timeout before the next attempt (in milliseconds). */
	private static final long WAIT_AFTER_TIMEOUT_MILLIS = 1000;

	/** An attempt of an operation. */
	@FunctionalInterface
	private interface IAttempt<T> {

		/** Performs the attempt. */
		T perform() throws StorageException;
	}

	/** Performs the given operation, retrying it after timeouts. */
	private <T> T withRetries(IAttempt<T> attempt) throws StorageException {
		for (int attemptNumber = 1;; attemptNumber++) {
			try {
				return attempt.perform();
			} catch (TimeoutException e) {
				if (attemptNumber >= MAX_ATTEMPTS) {
					throw new StorageException("Operation timed out " + MAX_ATTEMPTS + " times", e);
				}
				handleTimeout(e);
			}
		}
	}

	/**
	 * Called after an attempt timed out, before it is retried: waits some time so that the database can recover.
	 *
	 * @throws StorageException
	 *             if the operation should not be retried.
	 */
	protected void handleTimeout(TimeoutException e) throws StorageException {
		LOGGER.warn("Store operation timed out, retrying: " + e.getMessage());
		try {
			Thread.sleep(WAIT_AFTER_TIMEOUT_MILLIS);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new StorageException("Interrupted while waiting to retry a timed out operation", interrupted);
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		throwIfKeyIsNull(key);
		return withRetries(() -> doGet(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		return withRetries(() -> doBatchGet(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		throwIfKeyIsNull(key);
		withRetries(() -> {
			doPut(key, value);
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		withRetries(() -> {
			doBatchPut(keysValues);
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		throwIfKeyIsNull(key);
		withRetries(() -> {
			doRemove(key);
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		withRetries(() -> {
			doBatchRemove(keys);
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		withRetries(() -> {
			doRemoveByPrefix(prefix);
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		PairList<byte[], byte[]> entries = withRetries(() -> {
			PairList<byte[], byte[]> attemptEntries = new PairList<>();
			doOrderedScan(startKey, endKey, new KeyValueCollectingCallback(attemptEntries));
			return attemptEntries;
		});
		for (int i = 0; i < entries.size(); i++) {
			callback.callback(entries.getFirst(i), entries.getSecond(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		PairList<byte[], byte[]> entries = withRetries(() -> {
			PairList<byte[], byte[]> attemptEntries = new PairList<>();
			doOrderedScanKeys(startKey, endKey, new KeyValueCollectingCallback(attemptEntries));
			return attemptEntries;
		});
		for (int i = 0; i < entries.size(); i++) {
			callback.callback(entries.getFirst(i), null);
		}
	}

	/** Reads the value of the given key (one attempt); {@code null} if there is none. */
	protected abstract byte @Nullable [] doGet(byte[] key) throws StorageException;

	/** Reads the values of the given keys (one attempt), in the order of the keys. */
	protected abstract List<byte @Nullable []> doBatchGet(List<byte[]> keys) throws StorageException;

	/** Stores the given value (one attempt). */
	protected abstract void doPut(byte[] key, byte[] value) throws StorageException;

	/** Stores the given values (one attempt). */
	protected abstract void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException;

	/** Removes the given key (one attempt). */
	protected abstract void doRemove(byte[] key) throws StorageException;

	/** Removes the given keys (one attempt). */
	protected abstract void doBatchRemove(List<byte[]> keys) throws StorageException;

	/** Removes the keys with the given prefix (one attempt). */
	protected abstract void doRemoveByPrefix(byte[] prefix) throws StorageException;

	/**
	 * Reports the entries with keys between the given keys (end exclusive, {@code null} for no bound) to the callback
	 * (one attempt).
	 */
	protected abstract void doOrderedScan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException;

	/**
	 * Reports the keys between the given keys (end exclusive, {@code null} for no bound) to the callback, with
	 * {@code null} values (one attempt).
	 */
	protected abstract void doOrderedScanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey,
			IKeyValueCallback callback) throws StorageException;
}
