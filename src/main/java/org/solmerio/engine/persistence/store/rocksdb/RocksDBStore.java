/*
 * Implements a key-value store directly on the provider's RocksDB instance, checking the
 * provider's shutdown flag before every operation and wrapping each RocksDBException in a
 * StorageException. Point reads use one shared ReadOptions whose snapshot can be set by the
 * provider, whereas scans build their own ReadOptions with an optional exclusive upper bound. Bulk
 * puts are split into write batches capped at roughly 5 GiB, bulk removes go out as one batch, and
 * prefix removal is a single range delete.
 */
package org.solmerio.engine.persistence.store.rocksdb;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.BatchHandlingStoreBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Slice;
import org.rocksdb.Snapshot;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * RocksDB implementation of {@link IStore}.
 */
public class RocksDBStore extends BatchHandlingStoreBase {

	/** Maximum size of a write batch. */
	private static final long MAXIMUM_WRITE_BATCH_SIZE = ByteUnit.GIBIBYTES.toBytes(5);

	/**
	 * Used only by get; doScan creates its own ReadOptions, so a snapshot set through setSnapshot
	 * affects point reads but not scans.
	 */
	private final ReadOptions readOptions = new ReadOptions();

	private final WriteOptions writeOptions = new WriteOptions();

	private final RocksDB db;

	private final RocksDBStorageSystemProvider storageSystemProvider;

	public RocksDBStore(RocksDB db, RocksDBStorageSystemProvider storageSystemProvider) {
		super(new LocalLockProvider());

		this.db = db;
		this.storageSystemProvider = storageSystemProvider;
		this.readOptions.setVerifyChecksums(false);
	}

	@Override
	public byte[] get(byte @NonNull [] key) throws StorageException {
		throwIfShutdown();
		throwIfKeyIsNull(key);

		try {
			return db.get(readOptions, key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	private void throwIfShutdown() throws StorageException {
		if (storageSystemProvider.isShutdown()) {
			throw new StorageException("Can not execute a method on a closed storage system!");
		}
	}

	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		throwIfShutdown();

		// The index survives across batches so each new WriteBatch resumes where the previous one
		// stopped; an empty list writes nothing.
		int index = 0;
		while (index < keysValues.size()) {
			try (WriteBatch writeBatch = new WriteBatch()) {
				long bytesWritten = 0;
				// The limit is checked before adding a pair, so a batch can overshoot it by the
				// last pair: at 4.9 GiB a further 0.2 GiB pair is still added and the batch is
				// flushed at 5.1 GiB.
				while (index < keysValues.size() && bytesWritten < MAXIMUM_WRITE_BATCH_SIZE) {
					byte[] key = keysValues.getFirst(index);
					byte[] value = keysValues.getSecond(index);
					writeBatch.put(key, value);
					bytesWritten += key.length + value.length;
					++index;
				}
				db.write(writeOptions, writeBatch);
			} catch (RocksDBException e) {
				throw new StorageException(e);
			}
		}
	}

	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		throwIfShutdown();
		// All deletions share one batch, so they are written in a single write call; an empty list
		// writes an empty batch.
		try (WriteBatch writeBatch = new WriteBatch()) {
			for (byte[] key : keys) {
				writeBatch.delete(key);
			}
			db.write(writeOptions, writeBatch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		throwIfShutdown();
		throwIfKeyIsNull(key);

		if (value == null) {
			throw new StorageException("Cannot persist null values!");
		}

		try {
			db.put(writeOptions, key, value);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		throwIfShutdown();
		throwIfKeyIsNull(key);

		try {
			db.delete(writeOptions, key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		throwIfShutdown();

		// RocksDB's deleteRange treats the end key as exclusive, so the end key from
		// generateEndKey bounds the range from the given prefix.
		byte[] endKey = generateEndKey(prefix);
		try {
			db.deleteRange(writeOptions, prefix, endKey);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected void doScan(byte @NonNull [] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue)
			throws StorageException {
		throwIfShutdown();

		try (ReadOptions options = new ReadOptions()) {
			// The slice is kept outside the iterator's try block because it must outlive the
			// iterator; with no end key the scan runs to the end of the database.
			Slice slice = null;
			if (endKey != null) {
				slice = new Slice(endKey);
				options.setIterateUpperBound(slice);
			}
			try (RocksIterator iterator = db.newIterator(options)) {
				iterator.seek(beginKey);
				iterateAndReport(iterator, includeValue, callback);
			}
			if (endKey != null) {
				/* The endKey slice can be closed after the iterator has been closed and not earlier */
				slice.close();
			}
		}
	}

	/**
	 * Iterates over the currently selected key-value pairs and reports them to the callback. If includeValue is not
	 * set, only the keys are reported.
	 */
	private static void iterateAndReport(RocksIterator iterator, boolean includeValue, IKeyValueCallback callback) {
		while (iterator.isValid()) {
			byte[] key = iterator.key();
			byte[] value = null;
			// With includeValue false the callback receives null values, avoiding the value copy
			// out of RocksDB.
			if (includeValue) {
				value = iterator.value();
			}
			callback.callback(key, value);
			iterator.next();
		}
	}

	/** Allows the underlying ReadOptions object to skip concurrent writes by ignoring anything above the given point. */
	void setSnapshot(Snapshot snapshot) {
		readOptions.setSnapshot(snapshot);
	}
}
