package org.solmerio.engine.persistence.store.rocksdb;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.solmerio.engine.persistence.store.StorageException;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.Snapshot;

/**
 * Lock-based lifetime control for a {@link Snapshot}, shared between the snapshot read view that opened it and every
 * {@link RocksDBStore} reading through it. The snapshot gets pinned while in use (see {@link #acquire()}) and is
 * released only under the exclusive lock. Once released, a read can no longer be started and fails with an exception.
 */
class PinnedSnapshot {

	private final RocksDB db;

	private final Snapshot snapshot;

	/** Read side pins the snapshot while in use, the write side releases it as soon as no pin is active. */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/** Guarded by {@link #lock}. */
	private boolean released;

	PinnedSnapshot(RocksDB db, Snapshot snapshot) {
		this.db = db;
		this.snapshot = snapshot;
	}

	/**
	 * Pins the snapshot for reading. Must be called before <em>every</em> snapshot read, as the snapshot may only be
	 * used while the returned lease is held.
	 */
	Lease acquire() throws StorageException {
		lock.readLock().lock();
		// The flag is read under the read lock, so release() cannot run between this check and the
		// returned lease.
		if (released) {
			// Unlocks here because no lease is handed out that could unlock later.
			lock.readLock().unlock();
			throw new StorageException("Cannot read through a snapshot read view that was already closed!");
		}
		return new Lease();
	}

	/**
	 * Attaches the snapshot to the given read options. The caller may only use the snapshot-bound options within its
	 * lease.
	 */
	void applyTo(ReadOptions readOptions) {
		readOptions.setSnapshot(snapshot);
	}

	/**
	 * Releases the snapshot. Blocks until no lease is held anymore. Releasing is idempotent.
	 */
	void release() {
		// Waits for every open lease to be closed, so the snapshot is never released under a
		// running read.
		lock.writeLock().lock();
		try {
			// Second and later calls only take and drop the lock, leaving the snapshot untouched.
			if (!released) {
				released = true;
				db.releaseSnapshot(snapshot);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/** A pin on the snapshot, see {@link PinnedSnapshot#acquire()}. */
	final class Lease implements AutoCloseable {

		private Lease() {
		}

		@Override
		public void close() {
			// Closing a lease twice unlocks the read lock twice and fails once this thread holds
			// no read lock.
			lock.readLock().unlock();
		}
	}
}
