package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedCollection;
import java.util.function.BiFunction;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index which supports basic create-, read-, update-, and delete-operations for key-value-pairs,
 * where both key and value may be arbitrary objects,
 * for which serializers have to be provided.
 *
 * @param <K> key object type
 * @param <V> value object type
 */
public final class SimpleCrudIndex<K, V>
		extends IndexBase
		implements IUtilityIndex {

	/**
	 * Serializer to transform keys of type {@link K} to serialized storage keys and back.
	 */
	private final ISerializer<K, byte[]> keySerializer;

	/**
	 * Serializer to transform values of type {@link V} to serialized storage data and back.
	 */
	private final ISerializer<V, byte[]> valueSerializer;

	/**
	 * Creates a new simple CRUD index.
	 *
	 * @param store           the store to use for persistence.
	 * @param keySerializer   the serializer to create serialized storage keys from {@link K keys}
	 * @param valueSerializer the serializer to create serialized storage data from {@link V values}
	 */
	public SimpleCrudIndex(@NonNull IStore store,
						   @NonNull ISerializer<K, byte[]> keySerializer,
						   @NonNull ISerializer<V, byte[]> valueSerializer) {
		super(store);
		// Both serializers are required up front, because every operation goes through them.
		this.keySerializer = Objects.requireNonNull(keySerializer, "keySerializer");
		this.valueSerializer = Objects.requireNonNull(valueSerializer, "valueSerializer");
	}

	/** Returns the serializer used for keys. */
	public ISerializer<K, byte[]> getKeySerializer() {
		return keySerializer;
	}

	/** Returns the serializer used for values. */
	public ISerializer<V, byte[]> getValueSerializer() {
		return valueSerializer;
	}

	/**
	 * Creates a new simple CRUD index, in which every operation uses an identical key.
	 *
	 * @param store           the store to use for persistence.
	 * @param valueSerializer the serializer to create serialized storage data from {@link V values}
	 * @see ESingletonKey
	 * @param <V> the type of values that shall be put into the index
	 */
	public static <V> SimpleCrudIndex<ESingletonKey, V> forSingleKey(
			@NonNull IStore store,
			@NonNull ISerializer<V, byte[]> valueSerializer) {
		// The enum has a single constant, so every operation on this index uses the same
		// serialized key.
		return new SimpleCrudIndex<>(store, ISerializer.forEnumOrdinal(ESingletonKey.class), valueSerializer);
	}

	/** Store the given value to the given key. */
	public void put(@NonNull K key, @NonNull V value) throws StorageException {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(value, "value");
		store.put(serializeKey(key), serializeValue(value));
	}

	/** Stores each entry of the provided key-value list in the index */
	public void put(@NonNull PairList<@NonNull K, @NonNull V> keysAndValues) throws StorageException {
		Objects.requireNonNull(keysAndValues, "keysAndValues");

		// Nulls are checked while building the batch, before store.put. A null anywhere in the
		// list means nothing is written.
		PairList<byte[], byte[]> result = new PairList<>(keysAndValues.size());
		for (Pair<K, V> keyAndValue : keysAndValues) {
			K key = Objects.requireNonNull(keyAndValue.getFirst(), "key");
			V value = Objects.requireNonNull(keyAndValue.getSecond(), "value");
			result.add(serializeKey(key), serializeValue(value));
		}
		store.put(result);
	}

	/**
	 * Returns whether the given key is contained in the index.
	 * If not, no exception is thrown.
	 * To retrieve a value from the index, use {@link #get(K)}.
	 *
	 * @param key the key to check for existence in the index
	 * @return a boolean value indicating whether the given key is contained in the index.
	 * <code>true</code>, iff the value exists in the index.
	 */
	public boolean has(@NonNull K key) throws StorageException {
		Objects.requireNonNull(key, "key");
		// Presence is decided by the store returning null for an absent key. The value is never
		// deserialized here.
		return store.get(serializeKey(key)) != null;
	}

	/**
	 * Retrieves the value for the given key from the index.
	 * If no value was found for the given key, an {@link Optional#empty()} is returned.
	 *
	 * @param key the key to retrieve the value for
	 * @return the value for the given key.
	 * If no value was found for the given key, an {@link Optional#empty()} is returned.
	 */
	public Optional<V> get(@NonNull K key) throws StorageException {
		Objects.requireNonNull(key, "key");
		byte[] value = store.get(serializeKey(key));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(deserializeValue(value));
	}

	/**
	 * Collects the values for the given keys from the index.
	 * The order of the returned list corresponds to the order of the given keys,
	 * and corresponding to {@link IStore#get(java.util.Collection)}.
	 * For keys, which are not present in the index, <code>null</code> is returned at the respective entry.
	 *
	 * @param keys a {@link SequencedCollection} of keys, for which the values shall be retrieved
	 * @return a {@link List} of values in the given order,
	 * containing <code>null</code> for all keys, where no value could be found
	 */
	public List<@Nullable V> get(@NonNull SequencedCollection<@NonNull K> keys)
			throws StorageException {

		// The result stays parallel to the keys, including duplicates. Absent keys pass through
		// deserializeValue as null.
		List<byte @Nullable []> values = store.get(serializeKeys(keys));
		List<@Nullable V> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(deserializeValue(value));
		}
		return result;
	}

	/**
	 * Collects the values for the given keys from the index.
	 * Unlike {@link #get(SequencedCollection)}, this function returns a (now unordered) map of values for each key.
	 * For keys, which are not present in the index, <code>null</code> is returned for the respective entry.
	 * In contrast to {@link #get(SequencedCollection)}, no consistency of the number of elements in the return
	 * is given. Specifically, if the <b>same key is given multiple times</b>, only <b>one</b> entry per key is returned.
	 *
	 * @param keys a {@link SequencedCollection} of keys, for which the values shall be retrieved
	 * @return a {@link Map} binding keys to values (or <code>null</code>, if no value associated with the key exists)
	 */
	public Map<K, V> getValuesByKeys(SequencedCollection<K> keys)
			throws StorageException {
		List<byte @Nullable []> values = store.get(serializeKeys(keys));
		Map<K, @Nullable V> result = new HashMap<>(values.size());

		// The keys are walked in step with the values, which relies on the store returning exactly
		// one value per key in the same order. A duplicate key overwrites its earlier entry with
		// the same value.
		Iterator<K> keyIterator = keys.iterator();
		for (byte[] value : values) {
			K key = keyIterator.next();
			// HashMap accepts null values, so a missing key is present in the map with value null.
			result.put(key, deserializeValue(value));
		}
		return result;
	}

	/**
	 * All keys are null-checked and serialized before any store read, so a null key fails without
	 * touching the store.
	 */
	private @NonNull List<byte[]> serializeKeys(SequencedCollection<K> keys) throws StorageException {
		Objects.requireNonNull(keys, "keys");
		List<byte[]> serializedKeys = new ArrayList<>(keys.size());
		for (K key : keys) {
			Objects.requireNonNull(key, "key");
			serializedKeys.add(serializeKey(key));
		}
		return serializedKeys;
	}

	/** Returns all keys contained in this index. */
	public Collection<K> getKeys() throws StorageException {
		List<byte[]> serializedKeys = StorageUtils.listKeys(store);
		List<K> result = new ArrayList<>(serializedKeys.size());
		for (byte[] serializedKey : serializedKeys) {
			result.add(deserializeKey(serializedKey));
		}
		return result;
	}

	/** Returns all entries contained in this index. */
	public PairList<K, V> getEntries() throws StorageException {
		List<byte[]> serializedKeys = StorageUtils.listKeys(store);
		// The values come from a second store call and are paired with the keys by position. A
		// null value is passed on as null by deserializeValue.
		List<byte[]> serialValues = store.get(serializedKeys);

		PairList<K, V> result = new PairList<>(serializedKeys.size());
		CollectionUtils.forEachWithException(serializedKeys, serialValues, (serialKey, serialValue) -> {
			result.add(deserializeKey(serialKey), deserializeValue(serialValue));
		});
		return result;
	}

	/**
	 * Merges a value into the index using a provided merge function. This method can be useful for scenarios
	 * like maintaining a running value by iteratively collecting values through multiple merge operations.
	 * <p>
	 * Behavior:
	 * <ul>
	 * <li>If there is no existing value for the given key, the provided value is directly stored for the key.</li>
	 * <li>If there is an existing value for the key, the provided {@code mergeFunction} is evaluated with the current
	 * value and the provided value as parameters.</li>
	 * <li>The result of the {@code mergeFunction} is then stored back into the index for the key.</li>
	 * <li>If the merge operation calculates a {@code null} new value, the stored key is deleted.</li>
	 * </ul>
	 *
	 * @param key           the key
	 * @param value         the value to merge into the index
	 * @param mergeFunction a merge function which calculates a new value based on the previous
	 *                      and the newly merged value.
	 *                      The first argument is the old value and the second argument is the new value.
	 * @return the new value. Returns <code>null</code>, if the merge function returned <code>null</code>,
	 * regardless of the existence of a previous value.
	 */
	public @Nullable V merge(@NonNull K key,
							 @NonNull V value,
							 BiFunction<@NonNull ? super V, @NonNull ? super V, @Nullable ? extends V> mergeFunction)
			throws StorageException {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(value, "value");
		Objects.requireNonNull(mergeFunction, "mergeFunction");

		// When no value exists, the given value is stored and mergeFunction is not called at all.
		return compute(key, (innerKey, oldValue) -> {
			if (oldValue == null) {
				return value;
			} else {
				return mergeFunction.apply(oldValue, value);
			}
		});
	}

	/**
	 * Applies a computation to a value stored in the index using the provided function.
	 * The function can modify the value and optionally replace or remove it.
	 * This method can be seen as a generalized {@link #merge(K, V, BiFunction)} operation, as the function also
	 * receives the key.
	 * <p>
	 * Behavior:
	 * If there is an existing value for the key, the provided {@code computeFunction}
	 * is evaluated with the key and the current value as parameters.
	 * If the current value was not found,
	 * <code>null</code> is passed to the function.
	 * <p>
	 * The result of the {@code computeFunction} is then stored back into the index for the key.
	 * If the compute operation calculates a {@code null} new value, the stored key (if existing) is deleted.
	 * In case of a <code>null</code> return from the function and no previous value, no write operation
	 * is performed.
	 *
	 * @param key             the key
	 * @param computeFunction a compute function which calculates a new value based on the
	 *                        key and the previous, potentially <code>null</code>, value.
	 *                        The first argument is the key and the second argument is the previous,
	 *                        potentially <code>null</code>, value.
	 * @return the new value. Returns <code>null</code>, if the compute function returned <code>null</code>,
	 * regardless of the existence of a previous value.
	 */
	public @Nullable V compute(@NonNull K key,
							   BiFunction<@Nullable ? super K, @Nullable ? super V, @Nullable ? extends V> computeFunction)
			throws StorageException {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(computeFunction, "computeFunction");

		Optional<V> oldValue = get(key);

		V newValue = computeFunction.apply(key, oldValue.orElse(null));
		// There are three outcomes. A new value is stored. A null result with an old value removes
		// the key. A null result with no old value writes nothing.
		if (newValue != null || !oldValue.isEmpty()) {
			if (newValue == null) {
				remove(key);
			} else {
				put(key, newValue);
			}
		}
		return newValue;
	}

	/** Removes the value at the given key, if it exists. */
	public void remove(@NonNull K key) throws StorageException {
		store.remove(serializeKey(key));
	}

	/** Removes the values at the given keys. */
	public void remove(Collection<K> keys) throws StorageException {
		// All keys are serialized first and removed in a single store call.
		List<byte[]> serializedKeys = new ArrayList<>(keys.size());
		for (K key : keys) {
			serializedKeys.add(serializeKey(key));
		}
		store.remove(serializedKeys);
	}

	/** Removes all values from the index. */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	@Override
	public IStore getWrappedStore() {
		return store.getWrappedStore();
	}

	private byte[] serializeValue(V value) throws StorageException {
		return valueSerializer.serialize(value);
	}

	private V deserializeValue(byte[] value) throws StorageException {
		// Absent entries from batch reads arrive as null and are passed through, so the list and
		// map getters keep one slot per key.
		if (value == null) {
			return null;
		}
		return valueSerializer.deserialize(value);
	}

	private byte[] serializeKey(K key) throws StorageException {
		return keySerializer.serialize(key);
	}

	private K deserializeKey(byte[] serializedKey) throws StorageException {
		return keySerializer.deserialize(serializedKey);
	}

	/**
	 * The single key used by indexes created with the {@link #forSingleKey(IStore, ISerializer)} method.
	 */
	@IndexValueClass(containedInBackup = true)
	public enum ESingletonKey {

		/** The instance. */
		INSTANCE
	}
}
