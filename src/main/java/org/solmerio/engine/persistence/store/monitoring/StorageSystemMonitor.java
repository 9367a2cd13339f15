/*
 * Wraps every store handed out by a decorated storage system provider in a MonitoringStore, which
 * times each get, put, remove and scan call and passes the elapsed time and key count to one of
 * four OperationMonitors held by the enclosing StorageSystemMonitor. All stores wrapped by one
 * decorator share these monitors, so their figures add up across stores, and only the store name
 * in slow-operation reports and location counts tells them apart. reportAndResetAll reads the
 * rates of all four monitors and starts a new measurement window. Scans learn their key count
 * through a callback wrapper that tallies each forwarded entry.
 */
package org.solmerio.engine.persistence.store.monitoring;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * A {@link IStorageSystemProviderDecorator} for counting operations on
 * {@link IStore}s.
 */
public class StorageSystemMonitor implements IStorageSystemProviderDecorator {

	/**
	 * Shared by every MonitoringStore created through decorate, since the inner class reads them
	 * from the enclosing instance; each keeps accumulating until reportAndResetAll resets it.
	 */
	private final OperationMonitor getOperations;
	private final OperationMonitor putOperations;
	private final OperationMonitor removeOperations;
	private final OperationMonitor scanOperations;

	/** Constructor. */
	public StorageSystemMonitor(long slowThresholdNanos,
			OperationMonitor.ISlowOperationReporter slowOperationReporter) {
		// All four monitors get the same threshold and reporter; the name passed here decides
		// whether the monitor also counts call locations, via MonitoringToggle.
		this.getOperations = new OperationMonitor("get", slowThresholdNanos, slowOperationReporter);
		this.putOperations = new OperationMonitor("put", slowThresholdNanos, slowOperationReporter);
		this.removeOperations = new OperationMonitor("remove", slowThresholdNanos, slowOperationReporter);
		this.scanOperations = new OperationMonitor("scan", slowThresholdNanos, slowOperationReporter);
	}

	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider) {
		// Overriding wrapStore makes the delegating provider hand out a MonitoringStore instead of
		// the raw store; storageSystemName is ignored, so reports identify only the store name.
		return new DelegatingStorageSystemProviderBase(mainStorageSystemProvider) {
			@Override
			protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
				return new MonitoringStore(store, storeName);
			}
		};
	}

	/**
	 * Returns the data for the current measurement time-span and resets all data
	 * afterwards.
	 */
	public List<OperationMonitor.OperationRates> reportAndResetAll() {
		// The returned list is in the order get, put, remove, scan; each monitor is read and reset
		// separately, so an operation finishing between two of these calls lands in the next
		// window.
		return CollectionUtils.map(Arrays.asList(getOperations, putOperations, removeOperations, scanOperations),
				OperationMonitor::determineRatesAndReset);
	}

	/** Monitoring {@link IStore} decorator. */
	protected class MonitoringStore implements IStore {

		/** Decorated store. */
		private final IStore store;

		/** The store's name. */
		private final String storeName;

		/** Constructor. */
		public MonitoringStore(IStore store, String storeName) {
			this.store = store;
			this.storeName = storeName;
		}

		/** {@inheritDoc} */
		@Override
		public byte[] get(byte @NonNull [] key) throws StorageException {
			// Start time is taken before delegating; if store.get throws, reportOperation is never
			// reached, so failed operations are neither counted nor timed.
			long start = System.nanoTime();

			byte[] result = store.get(key);

			getOperations.reportOperation(start, 1, storeName);

			return result;
		}

		/** {@inheritDoc} */
		@Override
		public List<byte[]> get(List<byte @NonNull []> keys) throws StorageException {
			long start = System.nanoTime();

			List<byte[]> result = store.get(keys);

			// The key count is the request size, not the number of results; an empty keys list
			// still counts as one operation with zero keys.
			getOperations.reportOperation(start, keys.size(), storeName);

			return result;
		}

		/** {@inheritDoc} */
		@Override
		public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
			long start = System.nanoTime();

			store.put(key, value);

			putOperations.reportOperation(start, 1, storeName);
		}

		/** {@inheritDoc} */
		@Override
		public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
			long start = System.nanoTime();

			store.put(keysValues);

			// keysValues.size() counts pairs, so a batch of 3 key/value pairs adds one operation
			// and 3 keys.
			putOperations.reportOperation(start, keysValues.size(), storeName);
		}

		/** {@inheritDoc} */
		@Override
		public void remove(byte @NonNull [] key) throws StorageException {
			long start = System.nanoTime();

			store.remove(key);

			removeOperations.reportOperation(start, 1, storeName);
		}

		@Override
		public void remove(List<byte @NonNull []> keys) throws StorageException {
			long start = System.nanoTime();

			store.remove(keys);

			removeOperations.reportOperation(start, keys.size(), storeName);
		}

		@Override
		public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
			long start = System.nanoTime();

			store.removeByPrefix(prefix);

			// A prefix removal is recorded as a single key however many entries it deletes, since
			// the number removed is not known here.
			removeOperations.reportOperation(start, 1, storeName);
		}

		@Override
		public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
				throws StorageException {
			long start = System.nanoTime();

			// The number of matched entries is only known once the scan has run, so it is taken
			// from the wrapping callback; a scan matching nothing reports 0 keys.
			CountingKeyValueCallback countingCallback = new CountingKeyValueCallback(callback);
			store.scan(beginKey, endKey, countingCallback);

			scanOperations.reportOperation(start, countingCallback.getCount(), storeName);
		}

		@Override
		public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();

			CountingKeyValueCallback countingCallback = new CountingKeyValueCallback(callback);
			store.scan(prefix, countingCallback);

			scanOperations.reportOperation(start, countingCallback.getCount(), storeName);
		}

		@Override
		public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			long start = System.nanoTime();

			List<CountingKeyValueCallback> countingCallbacks = CollectionUtils.map(callbacks,
					CountingKeyValueCallback::new);
			store.scan(prefixes, countingCallbacks);

			// The key count is the sum over all callbacks, e.g. prefixes matching 2 and 5 entries
			// add one scan operation with 7 keys.
			scanOperations.reportOperation(start,
					countingCallbacks.stream().mapToInt(CountingKeyValueCallback::getCount).sum(), storeName);
		}

		@Override
		public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
				throws StorageException {
			long start = System.nanoTime();

			CountingKeyValueCallback countingCallback = new CountingKeyValueCallback(callback);
			store.scanKeys(beginKey, endKey, countingCallback);

			scanOperations.reportOperation(start, countingCallback.getCount(), storeName);
		}

		@Override
		public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();

			CountingKeyValueCallback countingCallback = new CountingKeyValueCallback(callback);
			store.scanKeys(prefix, countingCallback);

			scanOperations.reportOperation(start, countingCallback.getCount(), storeName);
		}

		@Override
		public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			long start = System.nanoTime();

			List<CountingKeyValueCallback> countingCallbacks = CollectionUtils.map(callbacks,
					CountingKeyValueCallback::new);
			store.scanKeys(prefixes, countingCallbacks);

			scanOperations.reportOperation(start,
					countingCallbacks.stream().mapToInt(CountingKeyValueCallback::getCount).sum(), storeName);
		}

		@Override
		public Lock obtainLock(String suffix) {
			// Locks and capability lookups pass straight through and are not recorded by any
			// monitor.
			return store.obtainLock(suffix);
		}

		@Override
		public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
			return store.getCapability(capability);
		}
	}

	/**
	 * {@link IKeyValueCallback} wrapper that counts the number of callbacks it
	 * forwards and otherwise delegates all calls to the given
	 * {@link IKeyValueCallback}
	 */
	@ThreadSafe
	private static class CountingKeyValueCallback implements IKeyValueCallback {
		/**
		 * Raised only inside the synchronized increaseCount, so concurrent callbacks from the
		 * store do not lose increments.
		 */
		private int count;
		private final IKeyValueCallback delegate;

		public CountingKeyValueCallback(IKeyValueCallback delegate) {
			this.delegate = delegate;
		}

		@Override
		public void callback(byte[] key, byte[] value) {
			// The count is raised before forwarding, so an entry is counted even if the wrapped
			// callback throws.
			increaseCount();
			delegate.callback(key, value);
		}

		private synchronized void increaseCount() {
			this.count += 1;
		}

		/**
		 * Read by MonitoringStore after the delegated scan call returns, giving the key count for
		 * that scan.
		 */
		public int getCount() {
			return count;
		}
	}

}
