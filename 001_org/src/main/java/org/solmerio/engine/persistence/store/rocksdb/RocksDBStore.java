package org.solmerio.engine.persistence.store.rocksdb;

import java.util.List;

import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.BatchHandlingStoreBase;
import org.solmerio.lib.commons.collections.PairList;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Slice;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * Store for RocksDB.
 */
public class RocksDBStore extends BatchHandlingStoreBase {

	/** ReadOptions and WriteOptions shared by the get, put and remove methods. */
	private static ReadOptions readOptions = new ReadOptions();
	private static WriteOptions writeOptions = new WriteOptions();

	/** The DB instance to use. */
	private final RocksDB db;

	/** The owning storage system, used to check whether it is already shutdown. */
	private final RocksDBStorageSystemProvider storageSystemProvider;

	public RocksDBStore(RocksDB db, RocksDBStorageSystemProvider storageSystemProvider) {
		super(new LocalLockProvider());
		this.db = db;
		this.storageSystemProvider = storageSystemProvider;
	}

	/**
	 * {@inheritDoc}
	 *
	 * Returns an empty `byte[]` if the storage system is already shutdown.
	 */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		// After shutdown, reads return an empty array instead of null or an exception, and writes
		// and removals below return silently.
		if (storageSystemProvider.isShutdown()) {
			// if we are shutdown, we just return nothing.
			return new byte[]{};
		}
		if (key == null) {
			throw new StorageException("Can not get null keys!");
		}

		try {
			// Returns null when the key is absent.
			return db.get(readOptions, key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean readValue) {
		if (storageSystemProvider.isShutdown()) {
			return;
		}

		/*
		 * Here we use our own ReadOptions to not clobber the shared options used by the get methods above.
		 */
		try(ReadOptions customReadOptions = new ReadOptions()) {
			Slice upperBound = null;
			if (endKey != null) {
				// The upper bound is exclusive, so endKey itself is not reported. A null endKey
				// scans to the last key.
				upperBound = new Slice(endKey);
				customReadOptions.setIterateUpperBound(upperBound);
			}

			try (RocksIterator iterator = db.newIterator(customReadOptions)) {
				// Positions at the first key not less than beginKey.
				iterator.seek(beginKey);

				iterateAndReport(iterator, readValue, callback);
			} finally {
				if (upperBound != null) {
					upperBound.close();
				}
			}
		}
	}

	/** Iterates over the objects and reports them to the callback. */
	private static void iterateAndReport(RocksIterator iterator, boolean readValue, IKeyValueCallback callback) {
		while (iterator.isValid()) {
			byte[] keyBytes = iterator.key();

			// Stays null unless readValue is set, so the callback then gets only the key.
			byte[] valueBytes = null;
			if (readValue) {
				valueBytes = iterator.value();
			}

			callback.callback(keyBytes, valueBytes);
			iterator.next();
		}
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		if (storageSystemProvider.isShutdown()) {
			return;
		}
		if (key == null) {
			throw new StorageException("Can not persist null keys!");
		}
		if (value == null) {
			throw new StorageException("Can not persist null values!");
		}

		try {
			db.put(writeOptions, key, value);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Overwritten to use a batch.
	 */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		if (storageSystemProvider.isShutdown()) {
			return;
		}

		// All pairs go into one atomic batch, so either all become visible or none do.
		try (WriteBatch writeBatch = new WriteBatch()) {
			for (int i = 0; i < keysValues.size(); i++) {
				writeBatch.put(keysValues.getFirst(i), keysValues.getSecond(i));
			}
			db.write(writeOptions, writeBatch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Overwritten to use a batch.
	 */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		if (storageSystemProvider.isShutdown()) {
			return;
		}

		// All deletes are applied together in one atomic batch.
		try (WriteBatch writeBatch = new WriteBatch()) {
			for (byte[] key : keys) {
				writeBatch.delete(key);
			}
			db.write(writeOptions, writeBatch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		if (storageSystemProvider.isShutdown()) {
			return;
		}
		if (key == null) {
			throw new StorageException("Can not remove null keys!");
		}

		try {
			db.delete(writeOptions, key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Deletes the range from the prefix up to the (exclusive) end key generated
	 * for the prefix.
	 */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		if (storageSystemProvider.isShutdown()) {
			return;
		}

		byte[] endKey = generateEndKey(prefix);

		try {
			db.deleteRange(writeOptions, prefix, endKey);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

}
