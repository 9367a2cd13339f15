/*
 * Maps string keys to typed values in an underlying store, turning each value into bytes with one
 * serializer chosen at construction through a static factory. Single-key reads and writes go
 * straight to the store. Batch reads and writes split keys and values into fixed-size partitions,
 * convert each partition on a shared thread pool, and reassemble the results in partition order so
 * that output positions match input keys. Prefix queries scan the store with a callback that
 * collects keys or decoded entries under a lock, then rethrow any recorded failure after the scan.
 * Merge operations read existing values first, combine them with the caller's function, and then
 * write.
 */
package org.solmerio.engine.persistence.index;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Wrapper around an underlying {@link IStore} that exposes API to access data
 * stored in the store. Additionally takes care of value serialization and
 * encoding the keys into byte arrays
 */
public final class ValueIndex<T> extends IndexBase implements IStringKeyIndex<T>, IUtilityIndex {

	/** If this is high enough, there won't be any parallelism. */
	private static final int KEYS_PER_THREAD = Integer.getInteger("com.melnevo.multithreaded_db_serialization.keys_per_thread", 50);

	/**
	 * The pool size is the processor count read once at class load and is used for both core and
	 * maximum threads.
	 */
	private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();
	/**
	 * One pool is shared by every index instance. A SynchronousQueue holds no tasks, so when all
	 * threads are busy a submit cannot wait in a queue. CallerRunsPolicy then runs that partition
	 * on the submitting thread, so batch calls still complete but with less parallelism.
	 */
	private static final ThreadPoolExecutor THREAD_POOL = new ThreadPoolExecutor(
			THREAD_POOL_SIZE, THREAD_POOL_SIZE,
			0L, TimeUnit.MILLISECONDS,
			new SynchronousQueue<>(),
			new ThreadPoolExecutor.CallerRunsPolicy());

	/** Serialization helper to convert between value and byte representation */
	private final ISerializer<T, byte[]> serializer;

	/**
	 * Fails fast on a null serializer. The store goes to the base class, which supplies the store
	 * field used by every method here.
	 */
	private ValueIndex(IStore store, ISerializer<T, byte[]> serializer) {
		super(store);
		this.serializer = Objects.requireNonNull(serializer, "serializer");
	}

	/** Create new index */
	public static <T> ValueIndex<T> of(IStore store, ISerializer<T, byte[]> serializer) {
		return new ValueIndex<>(store, serializer);
	}

	/** Create new index supporting String values */
	public static ValueIndex<String> forString(IStore store) {
		return of(store, ISerializer.forString());
	}

	/** Create new index supporting Integer values */
	public static ValueIndex<Integer> forInteger(IStore store) {
		return of(store, ISerializer.forInteger());
	}

	/** Create new index supporting Long values */
	public static ValueIndex<Long> forLong(IStore store) {
		return of(store, ISerializer.forLong());
	}

	/** Create new index for serializable objects using the Java serialization */
	public static <T extends Serializable> ValueIndex<T> forSerializable(IStore store) {
		return of(store, ISerializer.forSerializable());
	}

	/**
	 * Stores strings as lists of abbreviations.
	 */
	public static ValueIndex<List<String>> forStringListWithAbbreviation(IStore store) {
		// Only stores that carry their own abbreviator are accepted; any other store is rejected
		// with IllegalArgumentException.
		if (store instanceof StoreWithAbbreviationSupport) {
			StorageStringAbbreviator abbreviator = ((StoreWithAbbreviationSupport) store).getStringAbbreviator();
			return forStringListWithAbbreviation(store, abbreviator);
		}

		throw new IllegalArgumentException("Provided store does not have string abbreviation support");
	}

    /**
     * Use this if you already have a {@link StorageStringAbbreviator} available.
     */
    public static @NonNull ValueIndex<List<String>> forStringListWithAbbreviation(IStore store, StorageStringAbbreviator abbreviator) {
        Objects.requireNonNull(abbreviator);

        // Uses a two-stage serializer. The string list is first turned into integers by the
        // abbreviator, and that integer list is then packed into bytes. Reading reverses both
        // stages in the opposite order.
        return new ValueIndex<>(store, ISerializer.mapping(ISerializer.of(abbreviator::abbreviate, abbreviator::unabbreviate),
                ISerializer.of(ByteArrayUtils::serializeIntegerList, ByteArrayUtils::deserializeIntegerList)));
    }

	/**
	 * Convert exception occurred in a thread submitted in the threadpool back into a StorageException.
	 */
	private static void handleExceptionFromFuture(Exception e) throws StorageException {
		// Future.get wraps a task's failure in ExecutionException, so an original StorageException
		// is unwrapped from the cause and rethrown unchanged. Anything else, including
		// InterruptedException, is wrapped in a new StorageException.
		if (e.getCause() instanceof StorageException) {
			StorageException storageException = (StorageException) e.getCause();
			throw storageException;
		} else {
			throw new StorageException(e);
		}
	}

	/** Serialize a value */
	private byte[] valueToByteArray(T value) throws StorageException {
		return serializer.serialize(value);
	}

	/** Deserialize a value */
	private T byteArrayToValue(byte[] bytes) throws StorageException {
		return serializer.deserialize(bytes);
	}

	@Override
	public T getValue(@NonNull String key) throws StorageException {
		return getValue(key, false);
	}

	@Override
	public T getValue(@NonNull String key, boolean forceExistence) throws StorageException {
		// A null from the store means the key is absent; with forceExistence false the caller
		// receives null instead of an exception.
		byte[] bytes = store.getWithString(key);
		if (bytes == null) {
			if (forceExistence) {
				throw new StorageException("No element stored found for key " + key);
			}
            return null;
		}
		return byteArrayToValue(bytes);
	}

	@Override
	public List<T> getValues(List<@NonNull String> keys) throws StorageException {
		return getValues(keys, false);
	}

	@Override
	public List<T> getValues(List<@NonNull String> keys, boolean forceExistence) throws StorageException {
		// All raw bytes are fetched in one store call and are taken to line up with keys by
		// position. That alignment lets both lists be partitioned identically below.
		List<byte[]> values = store.getWithStrings(keys);

		// For example, 120 keys with the default of 50 give partitions of 50, 50 and 20, which
		// means three tasks. An empty key list gives no partitions, so an empty result is
		// returned.
		List<List<String>> partitionedKeys = Lists.partition(keys, KEYS_PER_THREAD);
		List<List<byte[]>> partitionedValues = Lists.partition(values, KEYS_PER_THREAD);

		List<Future<List<T>>> futures = new ArrayList<>();
		for (int partitionNumber = 0; partitionNumber < partitionedKeys.size(); partitionNumber++) {
			int finalPartitionNumber = partitionNumber;
			// The loop index is copied into an effectively final local because the lambda cannot
			// capture the changing loop variable.
			futures.add(THREAD_POOL.submit(() -> convertBytesToValues(partitionedKeys.get(finalPartitionNumber),
					partitionedValues.get(finalPartitionNumber), forceExistence)));
		}

		List<T> result = new ArrayList<>();
		// Futures are drained in submission order, so results concatenate in input-key order even
		// if partitions finish in any order. Collection stops at the first failed future in that
		// order.
		for (Future<List<T>> future : futures) {
			try {
				result.addAll(future.get());
			} catch (InterruptedException | ExecutionException e) {
				handleExceptionFromFuture(e);
			}
		}

		return result;
	}

	/**
	 * Runs on a pool thread or on the caller. The keys are used only for the loop bound and the
	 * error message. A missing entry becomes null in place, which keeps positions aligned, unless
	 * forceExistence makes the first missing one throw.
	 */
	private List<T> convertBytesToValues(List<String> keys, List<byte[]> values, boolean forceExistence)
			throws StorageException {
		List<T> converted = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			byte[] value = values.get(i);
			if (value != null) {
				converted.add(byteArrayToValue(value));
			} else {
				if (forceExistence) {
					throw new StorageException("No value found for " + keys.get(i));
				}
                converted.add(null);
            }
        }
        return converted;
    }

    @Override
    public void setValue(@NonNull String key, @NonNull T value) throws StorageException {
        // A null value is rejected with AssertionError before serialization, since the annotation
        // alone does not stop null at runtime.
        if (value == null) {
            throw new AssertionError("Trying to set null for key " + key);
        }
        byte[] bytes = valueToByteArray(value);
        // A serializer that returns null is treated as a programming error instead of letting a
        // null reach the store.
        if (bytes == null) {
            throw new AssertionError("Value " + value + " was converted to null.");
        }
        store.putWithString(key, bytes);
    }

    @Override
    public void setOrMergeValue(@NonNull String key, @NonNull T value, BinaryOperator<T> mergeFunction)
            throws StorageException {
        // The old value is fetched, merged as mergeFunction(old, new) and written back. If the key
        // is absent, the new value is stored unmerged.
        T oldValue = getValue(key);
        if (oldValue != null) {
            value = mergeFunction.apply(oldValue, value);
        }
        setValue(key, value);
    }

    @Override
    public void setOrMergeValues(PairList<@NonNull String, T> keysAndValues, BinaryOperator<T> mergeFunction)
            throws StorageException {
        // existingValues lines up with keysAndValues by position because getValues preserves input
        // order. A duplicated key gets the same stored value at each of its positions.
        List<T> existingValues = getValues(keysAndValues.extractFirstList());

        Map<String, T> mergedValues = new HashMap<>(keysAndValues.size());
        for (int i = 0; i < keysAndValues.size(); i++) {
            String key = keysAndValues.getFirst(i);
            T oldValue = existingValues.get(i);
            if (mergedValues.containsKey(key)) {
                // If there are multiple values for the same key in keysAndValues, we need to make sure that the
                // value added to mergedValues is also used to compute the new merged value. To achieve this, we
                // overwrite the old value (as computed by getValues) with the most recently computed merged value.
                oldValue = mergedValues.get(key);
            }
            T value = keysAndValues.getSecond(i);
            if (oldValue != null) {
                // Worked example with summing merge and stored a=10, where the input is a→1 then
                // a→2. The first pair gives 11, and the second pair merges with 11 rather than 10
                // and gives 13, so a single write of 13 follows.
                value = mergeFunction.apply(oldValue, value);
            }
            mergedValues.put(key, value);
        }

        // The HashMap keeps one entry per key, so the batch write follows map iteration order
        // rather than input order.
        setValues(new PairList<>(mergedValues));
    }

    @Override
    public void removeValue(@NonNull String key) throws StorageException {
        store.removeWithString(key);
    }

    @Override
    public void setValues(PairList<@NonNull String, T> values) throws StorageException {
        // Uses the same partition-and-gather scheme as getValues, but in the serialize direction.
        // The whole batch is written by one putWithStrings only after every partition succeeds, so
        // a serialization failure means nothing is written.
        List<List<@NonNull String>> partitionedKeys = Lists.partition(values.extractFirstList(), KEYS_PER_THREAD);
        List<List<T>> partitionedValues = Lists.partition(values.extractSecondList(), KEYS_PER_THREAD);

        List<Future<PairList<String, byte[]>>> futures = new ArrayList<>();
        for (int partitionNumber = 0; partitionNumber < partitionedKeys.size(); partitionNumber++) {
            int finalPartitionNumber = partitionNumber;
            Callable<PairList<String, byte[]>> partitionCallable =
                    () -> convertValuesToBytes(partitionedKeys.get(finalPartitionNumber),
                            partitionedValues.get(finalPartitionNumber));
            futures.add(THREAD_POOL.submit(partitionCallable));
        }

        PairList<String, byte[]> byteValues = new PairList<>();

        for (Future<PairList<String, byte[]>> future : futures) {
            try {
                byteValues.addAll(future.get());
            } catch (InterruptedException | ExecutionException e) {
                handleExceptionFromFuture(e);
            }
        }

        store.putWithStrings(byteValues);
    }

    private PairList<String, byte[]> convertValuesToBytes(List<@NonNull String> keyPartition, List<T> valuePartition)
            throws StorageException {
        PairList<String, byte[]> byteValues = new PairList<>();

        for (int i = 0; i < keyPartition.size(); i++) {
            String key = keyPartition.get(i);
            byte[] value = valueToByteArray(valuePartition.get(i));
            // A null byte array from the serializer is rejected here rather than passed on to the
            // store.
            CCSMAssert.isNotNull(value, () -> "Trying to set null for key %s".formatted(key));
            byteValues.add(key, value);
        }

        return byteValues;
    }

    @Override
    public void removeValues(Collection<@NonNull String> keys) throws StorageException {
        // A List is passed through without copying. Any other collection, such as a Set, is copied
        // into an ArrayList in its iteration order.
        store.removeWithStrings(keys instanceof List<@NonNull String> l ? l : new ArrayList<>(keys));
    }

    @Override
    public List<String> getAllKeys() throws StorageException {
        return StorageUtils.listStringKeys(store);
    }

    @Override
    public List<String> getKeysStartingWith(@NonNull String prefix) throws StorageException {
        List<String> result = new ArrayList<>();

        // The callback is marked thread-safe and locks result, so the scan may invoke it from
        // several threads. throwCaughtException, called after the scan, surfaces any failure the
        // wrapper recorded.
        ExceptionHandlingKeyValueCallbackBase callbackWrapper = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
            @Override
            protected void callbackWithException(byte[] key, byte[] value) {
                String stringKey = StringUtils.bytesToString(key);
                // result is a plain ArrayList, so concurrent callbacks must lock it. Keys appear
                // in callback order.
                synchronized (result) {
                    result.add(stringKey);
                }
            }
        };

        byte[] bytePrefix = StringUtils.stringToBytes(prefix);
        store.scanKeys(bytePrefix, callbackWrapper);

        // This runs only after scanKeys returns, so a failure inside a callback reaches the caller
        // instead of leaving a silently partial list.
        callbackWrapper.throwCaughtException();
        return result;
    }

    @Override
    public PairList<String, T> getAllEntries() throws StorageException {
        // With abbreviated keys, the stored key bytes are integer ids rather than string bytes.
        // Every entry is therefore read with an empty prefix and each key is converted to an int.
        // All ids are expanded in one unabbreviate call whose output lines up with the entries by
        // position.
        if (store.hasAbbreviatedKeys()) {
            PairList<byte[], byte[]> entries = store.getEntriesStartingWith(ByteArrayUtils.EMPTY_ARRAY);
            List<Integer> abbreviatedKeys = entries.getFirstList().stream().map(ByteArrayUtils::byteArrayToInt)
                    .collect(Collectors.toList());
            List<String> expandedKeys = store.getAbbreviator().unabbreviate(abbreviatedKeys);

            PairList<String, T> result = new PairList<>();
            for (int i = 0; i < entries.size(); i++) {
                result.add(expandedKeys.get(i), byteArrayToValue(entries.getSecond(i)));
            }
            return result;
        }

        // The empty prefix matches every key, so this returns all entries through the scanning
        // path.
        return getEntriesStartingWith("");
    }

    @Override
    public PairList<String, T> getEntriesStartingWith(@NonNull String prefix) throws StorageException {
        return getEntriesStartingWith(Collections.singletonList(prefix));
    }

    @Override
    public PairList<String, T> getEntriesStartingWith(List<@NonNull String> prefixes) throws StorageException {
        PairList<String, T> result = new PairList<>();

        ExceptionHandlingKeyValueCallbackBase callbackWrapper = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
            @Override
            protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
                String stringKey = StringUtils.bytesToString(key);
                synchronized (result) {
                    // Deserialization runs inside the lock, so concurrent callbacks decode one at
                    // a time. A StorageException thrown here is left for the wrapper to record and
                    // rethrow.
                    result.add(stringKey, byteArrayToValue(value));
                }
            }
        };

        List<byte[]> bytePrefixes = new ArrayList<>(prefixes.size());
        for (String prefix : prefixes) {
            bytePrefixes.add(StringUtils.stringToBytes(prefix));
        }

        // All prefixes are passed to a single scan call rather than one scan per prefix.
        store.scan(bytePrefixes, callbackWrapper);

        callbackWrapper.throwCaughtException();
        return result;
    }

    @Override
    public Set<String> getContainedKeys(List<@NonNull String> keys) throws StorageException {
        Set<String> existingKeys = new HashSet<>();

        // Keys are encoded with the same string-to-bytes conversion used for prefix scans, and
        // results line up with keys by position. Duplicate keys collapse into one set element.
        List<byte[]> results = store.get(CollectionUtils.map(keys, StringUtils::stringToBytes));
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i) != null) {
                existingKeys.add(keys.get(i));
            }
        }

        return existingKeys;
    }

    public void removeEntriesStartingWith(List<@NonNull String> prefixes) throws StorageException {
        for (String prefix : prefixes) {
            // Each prefix gets its own removal call, so a failure on one prefix stops the
            // remaining prefixes from being removed.
            store.removeByPrefix(StringUtils.stringToBytes(prefix));
        }
    }

    public void removeAllEntries() throws StorageException {
        StorageUtils.clearStore(store);
    }

    @Override
    public IStore getWrappedStore() {
        // Delegates to the store's own getWrappedStore rather than returning the store itself.
        return store.getWrappedStore();
    }
}
