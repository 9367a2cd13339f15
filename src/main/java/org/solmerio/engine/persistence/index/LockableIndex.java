package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for indices allow locking an index so multiple modifications can be executed atomically.
 *
 * @param <LOCKED_INDEX_ACCESS> Type of an object that allows accessing this index while the lock is held
 */
public abstract class LockableIndex<LOCKED_INDEX_ACCESS> {

	/**
	 * All instances use this single lock name, so every runWithLock and computeWithLock call on
	 * the same store is serialized with the others.
	 */
	private static final String INDEX_LOCK = "lock";

	/** Storage to can be used to implement the mutual exclusion. */
	private final IStore store;

	protected LockableIndex(IStore store) {
		this.store = store;
	}

	/**
	 * Obtains a lock for this index and runs the given operation. Can be used to run multiple independent updates to
	 * the index as one operation.
	 *
	 * The lock works across all instances connected to the same database.
	 */
	public <E extends Exception> void runWithLock(LockedOperation<LOCKED_INDEX_ACCESS, E> operation) throws StorageException, E {

		// The lock comes from the store rather than a JVM monitor, which is why it also excludes
		// other instances on the same database.
		Lock lock = store.obtainLock(INDEX_LOCK);
		lock.lock();
		try {
			// The unlock in finally runs even when the operation throws StorageException or E, so
			// a failed operation never leaves the index locked.
			operation.run(getIndexAccess(store));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Obtains a lock for this index and runs the given computation. Can be used to get a result while running multiple
	 * independent updates to the index as one operation.
	 * 
	 * The lock works across all instances connected to the same database.
	 */
	public <T, E extends Exception> T computeWithLock(LockedComputation<T, LOCKED_INDEX_ACCESS, E> computation)
			throws StorageException, E {

		// Uses the same lock name as runWithLock, so computations and operations exclude each
		// other.
		Lock lock = store.obtainLock(INDEX_LOCK);
		lock.lock();
		try {
			return computation.compute(getIndexAccess(store));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the index access that operations can perform on to access this index while the lock is held.
	 */
	protected abstract LOCKED_INDEX_ACCESS getIndexAccess(IStore store);

	/**
	 * Operation that can be passed to
	 * {@link LockableIndex#runWithLock(LockedOperation)}.
	 */
	@FunctionalInterface
	public interface LockedOperation<LOCKED_INDEX, E extends Exception> {

		/** Runs the operation operating on the given index. */
		void run(LOCKED_INDEX indexAccess) throws StorageException, E;
	}

	/**
	 * Value computation that can be passed to
	 * {@link LockableIndex#computeWithLock(LockedComputation)}.
	 */
	@FunctionalInterface
	public interface LockedComputation<T, LOCKED_INDEX, E extends Exception> {

		/** Computes the value using to the index access while holding the lock. */
		T compute(LOCKED_INDEX indexAccess) throws StorageException, E;
	}
}
