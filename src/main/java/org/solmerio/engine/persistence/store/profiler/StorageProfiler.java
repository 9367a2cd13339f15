package org.solmerio.engine.persistence.store.profiler;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Profiler that counts the store operations performed through the storage system provider it decorates and sums up
 * the time spent in them.
 */
public class StorageProfiler implements IStorageSystemProviderDecorator {

	/** The number of profiled store operations. */
	private final AtomicLong numberOfCalls = new AtomicLong();

	/** The time spent in the profiled store operations, in nanoseconds. */
	private final AtomicLong timeNanos = new AtomicLong();

	/** {@inheritDoc} */
	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider) {
		return new DelegatingStorageSystemProviderBase(mainStorageSystemProvider) {
			@Override
			protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
				return new ProfilingStore(store);
			}
		};
	}

	/** Records one store operation that started at the given time (see {@link System#nanoTime()}). */
	protected void reportTime(long startTimeNanos) {
		timeNanos.addAndGet(System.nanoTime() - startTimeNanos);
		numberOfCalls.incrementAndGet();
	}

	/** Converts nanoseconds to (whole) milliseconds. */
	public static long toMilliseconds(long nanos) {
		return TimeUnit.NANOSECONDS.toMillis(nanos);
	}

	/** Returns the time spent in the profiled store operations, in milliseconds. */
	public long getTimeMillis() {
		return toMilliseconds(timeNanos.get());
	}

	/** Returns the number of profiled store operations. */
	public long getNumberOfCalls() {
		return numberOfCalls.get();
	}

	/** Store decorator that reports the duration of each operation. */
	private class ProfilingStore extends DelegatingStore {

		/** Constructor. */
		private ProfilingStore(IStore store) {
			super(store);
		}

		/** Runs the operation and reports its duration. */
		private <T> T timed(SupplierWithException<T, StorageException> operation) throws StorageException {
			long start = System.nanoTime();
			try {
				return operation.get();
			} finally {
				reportTime(start);
			}
		}

		/** Runs the operation without result and reports its duration. */
		private void timedRun(RunnableWithException<StorageException> operation) throws StorageException {
			timed(() -> {
				operation.run();
				return null;
			});
		}

		/** {@inheritDoc} */
		@Override
		public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
			return timed(() -> super.get(key));
		}

		/** {@inheritDoc} */
		@Override
		public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
			return timed(() -> super.get(keys));
		}

		/** {@inheritDoc} */
		@Override
		public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
			timedRun(() -> super.put(key, value));
		}

		/** {@inheritDoc} */
		@Override
		public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
			timedRun(() -> super.put(keysValues));
		}

		/** {@inheritDoc} */
		@Override
		public void remove(byte @NonNull [] key) throws StorageException {
			timedRun(() -> super.remove(key));
		}

		/** {@inheritDoc} */
		@Override
		public void remove(List<byte @NonNull []> keys) throws StorageException {
			timedRun(() -> super.remove(keys));
		}

		/** {@inheritDoc} */
		@Override
		public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
			timedRun(() -> super.removeByPrefix(prefix));
		}

		/** {@inheritDoc} */
		@Override
		public void scan(byte @NonNull [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
				throws StorageException {
			timedRun(() -> super.scan(startKey, endKey, callback));
		}

		/** {@inheritDoc} */
		@Override
		public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
			timedRun(() -> super.scan(prefix, callback));
		}

		/** {@inheritDoc} */
		@Override
		public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			timedRun(() -> super.scan(prefixes, callbacks));
		}

		/** {@inheritDoc} */
		@Override
		public void scanKeys(byte @Nullable [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
				throws StorageException {
			timedRun(() -> super.scanKeys(startKey, endKey, callback));
		}

		/** {@inheritDoc} */
		@Override
		public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
			timedRun(() -> super.scanKeys(prefix, callback));
		}

		/** {@inheritDoc} */
		@Override
		public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			timedRun(() -> super.scanKeys(prefixes, callbacks));
		}
	}
}
