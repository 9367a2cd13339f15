package org.solmerio.engine.persistence.store.profiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * A profiler yielding detailed information about store operations performed during the processing, recording data
 * sizes and call counts for each operation and store.
 */
public class DetailedStorageProfiler extends StorageProfiler {

    /**
     * A store operation.
     */
    @IndexValueClass
    public static enum EStoreOperation {
        /** Get values by providing keys. */
        GET,
        /** Put key value pairs. */
        PUT,
        /** Get values within a scanned range of key-value pairs. */
        SCAN,

        /** Get keys within a scanned range of key-value pairs. */
        SCAN_KEYS,
        /** Delete values for the given keys or prefix. */
        DELETE
    }

    /** If set, includes the storage system (repository) name in the store name. */
    private final boolean includeStorageSystemName;

    /**
     * Record for each store what kinds of operations with what properties were attempted. There is one map for each
     * store. This map contains for each store operation a {@link StoreOperationStatistics} that holds the aggregated
     * runtime statistics for all calls of that operation for that store.
     */
    private final Map<String, Map<EStoreOperation, StoreOperationStatistics>> operationStatisticsByStore = new HashMap<>();

    /** Record for each store how often it was opened. */
    private final CounterSet<String> storeOpens = new CounterSet<>();

    /**
     * Create a new profiler.
     * 
     * @param includeStorageSystemName
     *            If set, includes the storage system (repository) name in the raw statistics. Notice that this makes it
     *            almost impossible to group the statistics for common stores in different repositories. S. {@link #includeStorageSystemName}.
     */
    public DetailedStorageProfiler(boolean includeStorageSystemName) {
        this.includeStorageSystemName = includeStorageSystemName;
    }

    /** Update statistics for the given store operation. */
    private synchronized void reportStats(String storeName, EStoreOperation operation, long startTimeNanos, long numberOfKeys,
            long keyBytesTransferred, long valueBytesTransferred) {
        // The per-store map is created on first report, and merge stores the fresh record for the
        // first call of an operation, later calls fold into it via aggregate, which mutates the
        // stored instance in place; the method lock guards both levels of the map.
        operationStatisticsByStore
                .computeIfAbsent(storeName, k -> new HashMap<>())
                .merge(operation,
                        new StoreOperationStatistics(System.nanoTime() - startTimeNanos, numberOfKeys, valueBytesTransferred, 1, keyBytesTransferred),
                        StoreOperationStatistics::aggregate);
        // Timing is taken again by the base profiler from the same start, so the total profiled
        // time also includes this bookkeeping; a call that throws before reaching here is never
        // counted.
        reportTime(startTimeNanos);
    }

    @Override
    public IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider) {
        return new DelegatingStorageSystemProviderBase(mainStorageSystemProvider) {

            @Override
            protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
                if (includeStorageSystemName) {
                    // With the flag set, the same store in repositories "a" and "b" is counted as
                    // "a/x" and "b/x", so the two never aggregate together.
                    storeName = storageSystemName + '/' + storeName;
                }

                // Store opens use their own lock rather than the profiler monitor, so opening a
                // store does not wait on statistics updates.
                synchronized (storeOpens) {
                    storeOpens.inc(storeName);
                }

                // Every open yields a new decorator, but all decorators for one name feed the same
                // statistics entry.
                return new DetailedProfilingStore(storeName, store);
            }
        };
    }

    /** (Deep) copy of operation statistics. */
    public synchronized Map<String, Map<EStoreOperation, StoreOperationStatistics>> getOperationStatisticsByStore() {
        // Each record is copied because aggregate mutates stored records; returning them directly
        // would let callers see later updates or change the totals.
        HashMap<String, Map<EStoreOperation, StoreOperationStatistics>> result = new HashMap<>();

        for (Map.Entry<String, Map<EStoreOperation, StoreOperationStatistics>> entry : operationStatisticsByStore.entrySet()) {
            Map<EStoreOperation, StoreOperationStatistics> copy = new HashMap<>();
            for (Map.Entry<EStoreOperation, StoreOperationStatistics> statEntry : entry.getValue().entrySet()) {
                copy.put(statEntry.getKey(), new StoreOperationStatistics(statEntry.getValue()));
            }
            result.put(entry.getKey(), copy);
        }

        return result;
    }

    /** Return how often  {@link IStore} instances for a certain storage were opened. */
    public Map<String, Integer> getStoreOpenCounts() {
        synchronized (storeOpens) {
            // Snapshot taken under the lock so counts from concurrent opens are not read
            // half-updated.
            return storeOpens.toMap();
        }
    }

    /** Profiling store decorator. */
    private class DetailedProfilingStore implements IStore {

        /** The name of the store. */
        private final String storeName;

        /** The wrapped store. */
        private final IStore store;

        /** Constructor. */
        public DetailedProfilingStore(String storeName, IStore store) {
            this.storeName = storeName;
            this.store = store;
        }

        @Override
        public byte[] get(byte @NonNull [] key) throws StorageException {
            long start = System.nanoTime();
            byte[] value = store.get(key);
            // A missing value counts as zero value bytes but still as one key.
            reportStats(storeName, EStoreOperation.GET, start, 1L, key.length, getByteArrayLengthSafe(value));
            return value;
        }

        /** Return the length of the array or zero if the argument is {@code null}. */
        private static int getByteArrayLengthSafe(byte[] value) {
            if (value != null) {
                return value.length;
            }
            return 0;
        }

        @Override
        public List<byte[]> get(List<byte @NonNull []> keys) throws StorageException {
            long start = System.nanoTime();
            List<byte[]> values = store.get(keys);
            // Key and value byte totals are summed as int, so a batch over about 2 GiB overflows
            // before widening to long.
            reportStats(storeName, EStoreOperation.GET, start, keys.size(),
                    keys.stream().mapToInt(DetailedProfilingStore::getByteArrayLengthSafe).sum(),
                    values.stream().mapToInt(DetailedProfilingStore::getByteArrayLengthSafe).sum());
            return values;
        }

        @Override
        public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
            long start = System.nanoTime();
            store.put(key, value);
            reportStats(storeName, EStoreOperation.PUT, start, 1L, key.length, value.length);
        }

        @Override
        public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
            long start = System.nanoTime();
            store.put(keysValues);
            // Keys and values are extracted into separate lists only to sum their lengths; the
            // count is the number of pairs.
            reportStats(storeName, EStoreOperation.PUT, start, keysValues.size(),
                    keysValues.extractFirstList().stream().mapToInt(DetailedProfilingStore::getByteArrayLengthSafe).sum(),
                    keysValues.extractSecondList().stream().mapToInt(DetailedProfilingStore::getByteArrayLengthSafe).sum());
        }

        @Override
        public void remove(byte @NonNull [] key) throws StorageException {
            long start = System.nanoTime();
            store.remove(key);
            // Deletes transfer no value bytes, so zero is reported.
            reportStats(storeName, EStoreOperation.DELETE, start, 1L, key.length, 0L);
        }

        @Override
        public void remove(List<byte @NonNull []> keys) throws StorageException {
            long start = System.nanoTime();
            store.remove(keys);
            reportStats(storeName, EStoreOperation.DELETE, start, keys.size(),
                    keys.stream().mapToInt(DetailedProfilingStore::getByteArrayLengthSafe).sum(),
                    0L);
        }

        @Override
        public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
            long start = System.nanoTime();
            store.removeByPrefix(prefix);
            // A prefix delete counts as one key regardless of how many entries it removes; only
            // the prefix length is recorded as key bytes.
            reportStats(storeName, EStoreOperation.DELETE, start, 1L, prefix.length, 0L);
        }

        @Override
        public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
            long start = System.nanoTime();
            // Counts are taken from what actually reaches the callback, since the number of
            // matches is unknown before the scan runs.
            MeasuringKeyValueCallbackWrapper measuringCallback = new MeasuringKeyValueCallbackWrapper(callback);
            store.scan(beginKey, endKey, measuringCallback);
            reportStats(storeName, EStoreOperation.SCAN, start, measuringCallback.keysTransferred.get(),
                    measuringCallback.keyBytesTransferred.get(),
                    measuringCallback.valueBytesTransferred.get());
        }

        @Override
        public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
            long start = System.nanoTime();
            MeasuringKeyValueCallbackWrapper measuringCallback = new MeasuringKeyValueCallbackWrapper(callback);
            store.scan(prefix, measuringCallback);
            reportStats(storeName, EStoreOperation.SCAN, start, measuringCallback.keysTransferred.get(),
                    measuringCallback.keyBytesTransferred.get(),
                    measuringCallback.valueBytesTransferred.get());
        }

        @Override
        public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
            long start = System.nanoTime();
            // One measuring wrapper per callback keeps the positional pairing of prefixes and
            // callbacks; the totals are summed across all wrappers afterwards.
            List<MeasuringKeyValueCallbackWrapper> measuringCallback = CollectionUtils.map(callbacks,
                    MeasuringKeyValueCallbackWrapper::new);
            store.scan(prefixes, measuringCallback);
            reportStats(storeName, EStoreOperation.SCAN, start, measuringCallback.stream().mapToLong(c -> c.keysTransferred.get()).sum(),
                    measuringCallback.stream().mapToLong(c -> c.keyBytesTransferred.get()).sum(),
                    measuringCallback.stream().mapToLong(c -> c.valueBytesTransferred.get()).sum());
        }

        @Override
        public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
            long start = System.nanoTime();
            MeasuringKeyValueCallbackWrapper measuringCallback = new MeasuringKeyValueCallbackWrapper(callback);
            store.scanKeys(beginKey, endKey, measuringCallback);
            // Key scans report whatever value bytes the store passes; a null value adds zero.
            reportStats(storeName, EStoreOperation.SCAN_KEYS, start, measuringCallback.keysTransferred.get(),
                    measuringCallback.keyBytesTransferred.get(),
                    measuringCallback.valueBytesTransferred.get());
        }

        @Override
        public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
            long start = System.nanoTime();
            MeasuringKeyValueCallbackWrapper measuringCallback = new MeasuringKeyValueCallbackWrapper(callback);
            store.scanKeys(prefix, measuringCallback);
            reportStats(storeName, EStoreOperation.SCAN_KEYS, start, measuringCallback.keysTransferred.get(),
                    measuringCallback.keyBytesTransferred.get(),
                    measuringCallback.valueBytesTransferred.get());
        }

        @Override
        public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
            long start = System.nanoTime();
            List<MeasuringKeyValueCallbackWrapper> measuringCallback = CollectionUtils.map(callbacks,
                    MeasuringKeyValueCallbackWrapper::new);
            store.scanKeys(prefixes, measuringCallback);
            reportStats(storeName, EStoreOperation.SCAN_KEYS, start, measuringCallback.stream().mapToLong(c -> c.keysTransferred.get()).sum(),
                    measuringCallback.stream().mapToLong(c -> c.keyBytesTransferred.get()).sum(),
                    measuringCallback.stream().mapToLong(c -> c.valueBytesTransferred.get()).sum());
        }

        @Override
        public Lock obtainLock(String suffix) {
            // Locks and capabilities are forwarded unmeasured, so they never appear in the
            // statistics.
            return store.obtainLock(suffix);
        }

        @Override
        public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
            return store.getCapability(capability);
        }

        /**
         * A wrapping key value callback, gathering statistics about the number of keys and sizes of keys and values
         * passed to the (wrapped) callback.
         */
        @ThreadSafe
        private static class MeasuringKeyValueCallbackWrapper implements IKeyValueCallback {

            /** How many keys were transferred. */
            private final AtomicLong keysTransferred = new AtomicLong(0L);

            /** How many bytes of values were transferred. */
            private final AtomicLong valueBytesTransferred = new AtomicLong(0L);

            /** How many bytes of keys were transferred. */
            private final AtomicLong keyBytesTransferred = new AtomicLong(0L);

            /** The underlying callback implementation. */
            private final IKeyValueCallback callback;

            /** Constructor. */
            private MeasuringKeyValueCallbackWrapper(IKeyValueCallback callback) {
                this.callback = callback;
            }

            @Override
            public void callback(byte[] key, byte[] value) {
                // Counters are atomic because the wrapped store may invoke the callback from
                // several threads; each is updated before delegating, so an exception thrown by
                // the wrapped callback still leaves the entry counted.
                valueBytesTransferred.addAndGet(getByteArrayLengthSafe(value));
                keyBytesTransferred.addAndGet(key.length);
                keysTransferred.incrementAndGet();
                callback.callback(key, value);
            }
        }
    }
}
