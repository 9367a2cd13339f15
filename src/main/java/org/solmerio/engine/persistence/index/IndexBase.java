package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Abstract implementation of an index base class. Stores the passed {@link IStore} as {@link #store} and provides
 * convenience methods.
 */
public abstract class IndexBase {

	/** Inner {@link ConvenientStore} that could be used by the extending subclass for convenient data accesses. */
	protected final ConvenientStore store;

	/** Initializes the index with the given inner store. */
	protected IndexBase(IStore store) {
		this.store = new ConvenientStore(store);
	}

	/** Initializes the index with the given inner store. Also allows to toggle key-abbreviation via
	 * the ConvenientStore. */
	protected IndexBase(IStore store, boolean autoAbbreviateKeys) {
		this.store = new ConvenientStore(store, autoAbbreviateKeys);
	}

	/** See {@link #computeLocked(String, SupplierWithException)}. */
	public final <T extends Exception> void runLocked(String suffix, RunnableWithException<T> lockedOperation)
			throws T {
		// The runnable is adapted to a supplier that returns null, so both methods share a single
		// lock-handling path.
		computeLocked(suffix, () -> {
			lockedOperation.run();
			return null;
		});
	}

	/**
	 * Runs the given computation while holding the lock that the {@link #store inner store} provides for the
	 * given suffix.
	 */
	public final <R, E extends Exception> R computeLocked(
			String suffix, SupplierWithException<R, E> lockedComputation
	) throws E {
		Lock lock = store.obtainLock(suffix);
		// The lock is taken before the try, so a failure while locking never leads to unlocking a
		// lock that is not held.
		lock.lock();
		try {
			return lockedComputation.get();
		} finally {
			// Unlocking in finally releases the lock even when the computation throws, and its
			// exception still reaches the caller.
			lock.unlock();
		}
	}
}
