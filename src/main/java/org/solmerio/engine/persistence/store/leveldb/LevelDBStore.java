/*
 * Adapts a LevelDB database to the store interface. Every operation shown first checks that the
 * owning provider is not shut down, then calls the database and rethrows DBException, and the
 * IOException from closing a batch or iterator, as StorageException. Multi-key puts and removes
 * collect their changes in one write batch that is written with a single call. Scans seek to the
 * begin key and walk forward until they reach the exclusive end key.
 */
package org.solmerio.engine.persistence.store.leveldb;

import com.google.common.primitives.UnsignedBytes;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBException;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.WriteBatch;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.BatchHandlingStoreBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link org.solmerio.engine.persistence.store.IStore} backed by a LevelDB database (pure Java implementation).
 */
/* package */ class LevelDBStore extends BatchHandlingStoreBase {

	/** The database. */
	private final DB db;

	/** The provider owning the database, to check whether it is shut down. */
	private final LevelDBStorageSystemProvider storageSystemProvider;

	/** Constructor. */
	/* package */ LevelDBStore(DB db, LevelDBStorageSystemProvider storageSystemProvider) {
		// The base class takes its locks from a LocalLockProvider created for this store.
		super(new LocalLockProvider());
		this.db = db;
		this.storageSystemProvider = storageSystemProvider;
	}

	/** Throws if the provider is shut down. */
	private void throwIfShutdown() throws StorageException {
		// Once the provider is shut down, every call fails here with a StorageException and never
		// reaches the database.
		if (storageSystemProvider.isShutdown()) {
			throw new StorageException("Can not execute a method on a closed storage system!");
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		throwIfShutdown();
		throwIfKeyIsNull(key);
		try {
			// LevelDB returns null for an absent key, and that null is passed on to the caller
			// unchanged.
			return db.get(key);
		} catch (DBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		throwIfShutdown();
		throwIfKeyIsNull(key);
		// The annotation is not checked at run time, so a null value is rejected here.
		if (value == null) {
			throw new StorageException("Cannot persist null values!");
		}
		try {
			db.put(key, value);
		} catch (DBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		throwIfShutdown();
		// The batch is closed by try-with-resources, and its close can throw the IOException
		// caught below.
		try (WriteBatch batch = db.createWriteBatch()) {
			for (int i = 0; i < keysValues.size(); i++) {
				batch.put(keysValues.getFirst(i), keysValues.getSecond(i));
			}
			db.write(batch);
		} catch (DBException | IOException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		throwIfShutdown();
		throwIfKeyIsNull(key);
		try {
			db.delete(key);
		} catch (DBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		throwIfShutdown();
		try (WriteBatch batch = db.createWriteBatch()) {
			for (byte[] key : keys) {
				batch.delete(key);
			}
			db.write(batch);
		} catch (DBException | IOException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doScan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback,
			boolean withValues) throws StorageException {
		throwIfShutdown();
		try (DBIterator iterator = db.iterator()) {
			// The iterator is placed on the first key that is equal to or greater than beginKey.
			iterator.seek(beginKey);
			while (iterator.hasNext()) {
				Map.Entry<byte[], byte[]> entry = iterator.next();
				// The end key is exclusive.
				if (endKey != null && UnsignedBytes.lexicographicalComparator().compare(entry.getKey(), endKey) >= 0) {
					// Keys are compared as unsigned bytes, the LevelDB default order, so {0x80}
					// sorts after {0x7F}. The first key at or past endKey ends the scan, because
					// every later key is larger.
					return;
				}
				if (withValues) {
					callback.callback(entry.getKey(), entry.getValue());
				} else {
					// Without values the callback gets null, even though the iterator has already
					// read the value.
					callback.callback(entry.getKey(), null);
				}
			}
		} catch (DBException | IOException e) {
			throw new StorageException(e);
		}
	}
}
