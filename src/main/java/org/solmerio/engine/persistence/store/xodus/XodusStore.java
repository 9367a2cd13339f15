package org.solmerio.engine.persistence.store.xodus;

import com.google.common.collect.Lists;
import com.google.common.primitives.UnsignedBytes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.ByteIterableBase;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;
import jetbrains.exodus.env.TransactionalExecutable;
import jetbrains.exodus.log.TooBigLoggableException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.Nullable;

/**
 * {@link IStore} implementation backed by <a
 * href="https://github.com/JetBrains/xodus/wiki">XodusDB</a>.
 */
public class XodusStore extends StoreBase {

	/**
	 * Maximum number of elements a transaction is allowed to process before it is
	 * flushed or the work is continued in another transaction. See
	 * ({@link XodusStore#flushTransactionIfNecessary(Transaction, int)})
	 */
	private static final int MAX_TRANSACTION_ELEMENT_SIZE = 10000;

	private final ILockProvider lockProvider;

	/** The name of the store. */
	private final String tableName;

	/** The name of the storage system this store belongs to. */
	private final String storageSystemName;

	/** The backing store environment. */
	private final Environment storeEnvironment;

	/**
	 * Compares two byte arrays lexicographically.
	 * 
	 * byte[] is sadly not comparable by default.
	 */
	private static final Comparator<byte[]> BYTE_ARRAY_COMPARATOR = UnsignedBytes.lexicographicalComparator();

	/** Constructor. */
	public XodusStore(Environment storeEnvironment, ILockProvider lockProvider, String tableName,
			String storageSystemName) {
		this.storeEnvironment = storeEnvironment;
		this.lockProvider = lockProvider;
		// The storage system name is prefixed so that stores of different storage systems in one
		// environment get distinct names; for example system "s" and table "t" open the store
		// "s-t".
		this.tableName = storageSystemName + "-" + tableName;
		this.storageSystemName = storageSystemName;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte @NonNull [] key) throws StorageException {
		throwIfKeyIsNull(key);
		try {
			return storeEnvironment.computeInReadonlyTransaction(transaction -> {
				Store store = storeEnvironment.openStore(tableName, StoreConfig.USE_EXISTING, transaction);
				@Nullable
				ByteIterable result = store.get(transaction, new ArrayByteIterable(key));
				transaction.abort();
				return getByteArray(result);
			});
		} catch (Exception e) {
			handleXodusException(e);
			// handleXodusException always throws, so this return is never reached and only
			// satisfies the compiler.
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte @NonNull []> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>(keys.size());
		try {
			// Each chunk of at most MAX_TRANSACTION_ELEMENT_SIZE keys is read in its own read-only
			// transaction. Values are appended in key order across chunks, so values.get(i)
			// belongs to keys.get(i), with null for absent keys. An empty key list opens no
			// transaction and returns an empty list.
			for (List<byte[]> part : Lists.partition(keys, MAX_TRANSACTION_ELEMENT_SIZE)) {
				storeEnvironment.executeInReadonlyTransaction(transaction -> getInTransaction(part, values, transaction));
			}
			return values;
		} catch (Exception e) {
			handleXodusException(e);
			return null;
		}
	}

	/** Performs the get-multi operation in a single transaction. */
	private void getInTransaction(List<byte[]> keys, List<byte[]> values, Transaction transaction) {
		Store store = storeEnvironment.openStore(tableName, StoreConfig.USE_EXISTING, transaction);
		for (byte[] key : keys) {
			ByteIterable result = store.get(transaction, new ArrayByteIterable(key));
			values.add(getByteArray(result));
		}
	}

	/** Extracts the byte array from a {@link ByteIterable} if necessary. */
	private static byte @Nullable [] getByteArray(ByteIterable result) {
		if (result == null) {
			return null;
		}
		return ByteIterableBase.readIterator(result.iterator(), result.getLength());
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		throwIfKeyIsNull(key);
		try {
			storeEnvironment.executeInExclusiveTransaction(transaction -> {
				Store store = storeEnvironment.openStore(tableName, StoreConfig.USE_EXISTING, transaction);
				store.put(transaction, new ArrayByteIterable(key), new ArrayByteIterable(value));
			});
		} catch (Exception e) {
			handleXodusException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		try {
			// All pairs are written in one exclusive transaction, but flushTransactionIfNecessary
			// commits every full chunk on the way. A failure after a flush therefore leaves the
			// earlier chunks stored.
			storeEnvironment.executeInExclusiveTransaction(transaction -> {
				Store store = storeEnvironment.openStore(tableName, StoreConfig.USE_EXISTING, transaction);
				for (int i = 0; i < keysValues.size(); i++) {
					store.put(transaction, new ArrayByteIterable(keysValues.getFirst(i)),
							new ArrayByteIterable(keysValues.getSecond(i)));
					flushTransactionIfNecessary(transaction, i);
				}
			});
		} catch (Exception e) {
			handleXodusException(e);
		}
	}

	/**
	 * Flushes the transaction each time the number of operations performed in it
	 * reaches another multiple of {@link #MAX_TRANSACTION_ELEMENT_SIZE}.
	 */
	private void flushTransactionIfNecessary(Transaction transaction, int elementNumber) {
		// elementNumber is zero-based, hence the +1. For 25000 elements the transaction is flushed
		// at indexes 9999 and 19999, and the last 5000 are committed when the exclusive
		// transaction ends.
		if ((elementNumber + 1) % MAX_TRANSACTION_ELEMENT_SIZE == 0) {
			if (!transaction.flush()) {
				throw new RuntimeException("Could not flush store '" + tableName + "' in storage system '"
						+ storageSystemName + "'. This should never happen.");
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		throwIfKeyIsNull(key);
		try {
			storeEnvironment.executeInExclusiveTransaction(transaction -> {
				Store store = storeEnvironment.openStore(tableName, StoreConfig.USE_EXISTING, transaction);
				store.delete(transaction, new ArrayByteIterable(key));
			});
		} catch (Exception e) {
			handleXodusException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		try {
			// Same chunked flushing as the batch put, so deletes that were already flushed stay in
			// effect if a later delete fails.
			storeEnvironment.executeInExclusiveTransaction(transaction -> {
				Store store = storeEnvironment.openStore(tableName, StoreConfig.USE_EXISTING, transaction);
				for (int i = 0; i < keys.size(); i++) {
					store.delete(transaction, new ArrayByteIterable(keys.get(i)));
					flushTransactionIfNecessary(transaction, i);
				}
			});
		} catch (Exception e) {
			handleXodusException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		scanInternal(beginKey, endKey, callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		scanInternal(beginKey, endKey, callback, true);
	}

	/**
	 * Reports all key/value pairs in the range [beginKey, endKey) to the given
	 * callback in single or multiple transactions if they exceed a maximum number
	 * of elements.
	 * <p>
	 * The scan can optionally be limited to all keys by skipping the read of all
	 * values.
	 */
	private void scanInternal(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean skipValues)
			throws StorageException {

		// The helper keeps its state across transactions. Each round resumes at the beginKey it
		// stored, and the loop ends only when it sets done.
		XodusScanHelper scanHelper = new XodusScanHelper(beginKey, endKey, callback, skipValues);

		try {
			while (!scanHelper.isDone()) {
				storeEnvironment.executeInReadonlyTransaction(scanHelper);
			}
		} catch (Exception e) {
			handleXodusException(e);
		}
	}

	/**
	 * Helper class for the scan procedure to simplify and merge the code path of
	 * scanning only keys and keys with their values. The implementation depends on
	 * the passed skipValues flag.
	 */
	private class XodusScanHelper implements TransactionalExecutable {
		/** Key for the start position (inclusive) */
		private byte[] beginKey;

		/** Key for the end position (exclusive) */
		private final byte[] endKey;

		private final IKeyValueCallback callback;

		/**
		 * Whether only the keys should be read (in this case the callback parameter
		 * {@code value} will always be {@code null}).
		 */
		private final boolean skipValues;

		/** Whether the iteration is done. */
		private boolean done = false;

		/**
		 * Creates a procedure to continue scanning in a different transaction.
		 */
		private XodusScanHelper(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean skipValues) {
			this.beginKey = beginKey;
			this.endKey = endKey;
			this.callback = callback;
			this.skipValues = skipValues;
		}

		/** Whether the iteration is done. */
		public boolean isDone() {
			return done;
		}

		/** {@inheritDoc} */
		@Override
		public void execute(@NonNull Transaction transaction) {
			Store store = storeEnvironment.openStore(tableName, StoreConfig.USE_EXISTING, transaction);
			try (Cursor cursor = store.openCursor(transaction)) {
				// Controls between searching for the keys (getSearchKeyRange) and
				// iterating over the value pairs via the cursor (reportEntriesFromCursor)
				ByteIterable v;

				// If no begin key is provided, we must scan from the beginning which we can
				// simulate by starting from the first key.
				if (beginKey != null) {
					// This positions the cursor at the first key that is greater than or equal to
					// beginKey. It yields null when no such key exists.
					v = cursor.getSearchKeyRange(new ArrayByteIterable(beginKey));
				} else {
					v = cursor.getKey();
				}

				// If the cursor has reached the end of the store, we are done.
				if (v == null) {
					done = true;
					return;
				}

				reportEntriesFromCursor(cursor);
			}
		}

		/**
		 * Reports all the entries iterable by the cursor from the current position to
		 * the given callback until the end key is reached or no entries are left. If a
		 * transaction cannot hold all entries, a restart key is computed which is used
		 * to start a new transaction to continue the scan.
		 */
		private void reportEntriesFromCursor(Cursor cursor) {
			// Report the initial key/value pair.
			if (reportKeyValueToCallback(cursor)) {
				// If the end key of the scan is reached, stop the scan directly.
				done = true;
				return;
			}

			// The entry reported above counts as the first one.
			int reportedKeys = 1;

			// Populate the callback with additional entries until the end key is reached
			// or the store indicates that there are no more entries (getNextNoDup()).
			while (cursor.getNextNoDup()) {
				if (reportKeyValueToCallback(cursor)) {
					done = true;
					return;
				}

				// The limit is exceeded only after 10001 entries, so one read-only transaction
				// reports at most 10001 entries before the scan moves on to a new transaction.
				if (++reportedKeys > MAX_TRANSACTION_ELEMENT_SIZE) {
					updateBeginKeyAndDoneStatusAfterElementLimit(cursor);
					return;
				}
			}

			// If the store has neither thrown an exception nor has another key after the
			// current one, the callback received all keys in the database successfully.
			done = true;
		}

		/**
		 * Updates the begin key for the next transaction to start at and sets the done
		 * status if {@link #MAX_TRANSACTION_ELEMENT_SIZE} is exceeded. The cursor is
		 * advanced to the next key, so that we can obtain the next begin key.
		 */
		private void updateBeginKeyAndDoneStatusAfterElementLimit(Cursor cursor) {
			// This advances the cursor to the next key.
			if (!cursor.getNextNoDup()) {
				// If there is no next key, we should stop and let the done flag indicate the
				// same.
				done = true;
				return;
			}

			ByteIterable keyIterable = cursor.getKey();
			if (ByteIterable.EMPTY.equals(keyIterable)) {
				done = true;
			} else {
				// The key is copied into an array so that it stays valid after this transaction
				// ends. The next round searches for it inclusively, so that key is reported once,
				// neither skipped nor repeated.
				beginKey = ByteIterableBase.readIterator(keyIterable.iterator(), keyIterable.getLength());
			}
		}

		/**
		 * Reports the key/value pair the cursor is currently at with the callback if the
		 * key is smaller than the end key. Returns whether the end key has been
		 * reached.
		 */
		private boolean reportKeyValueToCallback(Cursor cursor) {
			ByteIterable keyIterable = cursor.getKey();
			// An empty key is not reported but does not end the scan either.
			if (ByteIterable.EMPTY.equals(keyIterable)) {
				// This should never happen and indicates either a programming mistake or a
				// corrupted database in case this happens in a production environment.
				return false;
			}

			// Key and value are copied out of the cursor before the callback is called, so the
			// callback receives plain arrays.
			byte[] key = ByteIterableBase.readIterator(keyIterable.iterator(), keyIterable.getLength());
			// endKey is exclusive. The comparison treats bytes as unsigned, so 0x80 sorts after
			// 0x7F. Because the cursor moves in ascending key order, the first key at or beyond
			// endKey ends the whole scan.
			if (endKey != null && BYTE_ARRAY_COMPARATOR.compare(endKey, key) <= 0) {
				return true;
			}

			byte[] value = null;
			if (!skipValues) {
				ByteIterable valueIterable = cursor.getValue();
				value = ByteIterableBase.readIterator(valueIterable.iterator(), valueIterable.getLength());
			}

			// value is always null when skipValues is set.
			callback.callback(key, value);
			return false;
		}
	}

	/** Handles an expected or unexpected Xodus Exception. */
	private static void handleXodusException(Exception e) throws StorageException {
		// If the transaction is too big to log the problem is obvious and needs to be
		// resolved by the user.
		if (e instanceof TooBigLoggableException) {
			// A record too large for the configured log file gets a message about the log file
			// size instead of a generic wrapper.
			throw new StorageException(
					"It seems the database is not configured with a sufficiently large log file size to handle the data that is put into it (e.g., huge files). To use a bigger size specify \"database.details.log-file-size-mb=1024\" in the melnevo.properties file (default is 512 MB).",
					e);
			// Otherwise, this is some kind of unexpected error and the original exception
			// needs to be the cause of the thrown exception.
		} else {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		// The lock name repeats the storage system because tableName already carries it as a
		// prefix; for example "s", "t" and suffix "x" give "s/s-t/x".
		return lockProvider.obtainLock(storageSystemName + "/" + tableName + "/" + suffix);
	}
}
