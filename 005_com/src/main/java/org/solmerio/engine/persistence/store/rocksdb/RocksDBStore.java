/*
 * Maps the store operations onto an open RocksDB handle that RocksDBStorageSystemProvider creates
 * and later closes. Every operation first asks the provider whether it is shut down and, if so,
 * returns without touching the database; get then yields an empty array. Single puts and deletes
 * go straight to RocksDB, list writes and removals are grouped into one WriteBatch, and prefix
 * removal becomes a single range delete. Range scans walk a RocksIterator in key order from the
 * begin key and hand each entry to the callback until the end key is passed. The three option
 * objects are static, so every instance shares them.
 */
package org.solmerio.engine.persistence.store.rocksdb;

import java.util.List;

import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.BatchHandlingStoreBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * A store implementation using a {@link RocksDB} database.
 */
public class RocksDBStore extends BatchHandlingStoreBase {

	/** The read options used for all reads. */
	private static ReadOptions readOptions = new ReadOptions();

	/** The write options used for all writes. */
	private static WriteOptions writeOptions = new WriteOptions();

	/** The read options used for scans that do not fill the cache. */
	private static ReadOptions nonCachingreadOptions = new ReadOptions().setFillCache(false);

	/** The database. */
	private final RocksDB db;

	/** Storage system provider. */
	private final RocksDBStorageSystemProvider storageSystemProvider;

	/** Constructor. */
	public RocksDBStore(RocksDB db, RocksDBStorageSystemProvider storageSystemProvider) {
		super(new LocalLockProvider());
		// The store never closes this handle; the provider closes it in its own close.
		this.db = db;
		this.storageSystemProvider = storageSystemProvider;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		if (storageSystemProvider.isShutdown()) {
			// An empty array rather than null, which RocksDB returns for an absent key.
			return new byte[0];
		}
		if (key == null) {
			throw new StorageException("Can not get null keys!");
		}
		try {
			return db.get(readOptions, key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		if (storageSystemProvider.isShutdown()) {
			return;
		}
		// One db.write applies the whole batch atomically; try-with-resources frees the batch's
		// native memory even when the write fails.
		try (WriteBatch writeBatch = new WriteBatch()) {
			for (int i = 0; i < keysValues.size(); i++) {
				writeBatch.put(keysValues.getFirst(i), keysValues.getSecond(i));
			}
			db.write(writeOptions, writeBatch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		if (storageSystemProvider.isShutdown()) {
			return;
		}
		// All deletions share one batch, so they take effect together.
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

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		if (storageSystemProvider.isShutdown()) {
			return;
		}
		// RocksDB's deleteRange removes keys from the begin key inclusive up to this end key
		// exclusive.
		byte[] endKey = generateEndKey(prefix);
		try {
			db.deleteRange(writeOptions, prefix, endKey);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue) {
		if (storageSystemProvider.isShutdown()) {
			return;
		}
		// Reads with fill-cache off, so a long scan does not push frequently read blocks out of
		// the provider's LRU block cache.
		try (RocksIterator iterator = db.newIterator(nonCachingreadOptions)) {
			// Positions on the first key that is equal to or greater than beginKey in RocksDB's
			// bytewise order.
			iterator.seek(beginKey);
			while (iterator.isValid()) {
				byte[] key = iterator.key();
				// With a null endKey the scan runs on to the last key in the database.
				if (endKey != null && ByteArrayUtils.isLess(endKey, key, true)) {
					return;
				}
				// Key-only scans never read the value and hand the callback null.
				byte[] value = null;
				if (includeValue) {
					value = iterator.value();
				}
				callback.callback(key, value);
				iterator.next();
			}
		}
	}

}
