package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An index of keys to values designed to operate on a key type of {@link UniformPath} and a value type which is
 * serializable by default. See {@link UniformPathSerializer} for details regarding the configuration options.
 * <p>
 * The two use cases of this index are either explicit access to single entries (or small sets of entries) specified by
 * paths, or prefix and range queries on the path segments in the key. These different use cases require different
 * serialization methods. If only unique specific keys need to be queried, a {@link UniformPathSerializer} without
 * support for prefix and/or range queries may be used.
 * <p>
 * If only paths should be retrieved or all entries (key/ value pairs) should be read is determined by the methods
 * called.
 */
public final class UniformPathToValueIndex<T> implements IUtilityIndex {

	/** Wrapped store. */
	private final IStore store;

	private final UniformPathSerializer keySerializer;

	private final ISerializer<T, byte[]> valueSerializer;

	/**
	 * Private constructor. Use the factory methods.
	 */
	private UniformPathToValueIndex(IStore store, UniformPathSerializer keySerializer,
			ISerializer<T, byte[]> valueSerializer) {
		this.store = Objects.requireNonNull(store, "store");
		this.keySerializer = Objects.requireNonNull(keySerializer, "keySerializer");
		this.valueSerializer = Objects.requireNonNull(valueSerializer, "valueSerializer");
	}

	/** Returns a new instance of this index wrapping the provided store. */
	public static <T> UniformPathToValueIndex<T> of(IStore store, UniformPathSerializer keySerializer,
			ISerializer<T, byte[]> valueSerializer) {
		return new UniformPathToValueIndex<>(store, keySerializer, valueSerializer);
	}

	/** Returns a new instance of this index wrapping the provided store providing default serializers. */
	public static <T extends Serializable> UniformPathToValueIndex<T> of(IStore store) {
		// Uses terminated default keys, which support prefix and range queries without needing an
		// abbreviation capability.
		return of(store, UniformPathSerializer.defaultSerializer(false), ISerializer.forSerializable());
	}

	@VisibleForTesting
	UniformPathSerializer getKeySerializer() {
		return keySerializer;
	}

	/**
	 * Throws an exception if the key serializer does not support prefix queries.
	 *
	 * @throws IllegalStateException
	 * 			Thrown if {@link UniformPathSerializer#supportsPrefixQueries()} returns {@code false}
	 */
	private void verifyPrefixQuerySupport() {
		if (!keySerializer.supportsPrefixQueries()) {
			throw new IllegalStateException("%s does not support prefix queries".formatted(keySerializer));
		}
	}

	//==========
	// Methods for serializing keys and values
	//==========
	private List<byte[]> serializeKeys(Collection<UniformPath> keys) throws StorageException {
		var result = new ArrayList<byte[]>(keys.size());
		for (UniformPath key : keys) {
			// Rejects null entries up front, since the key serializers do not accept null.
			Objects.requireNonNull(key, "key");
			result.add(keySerializer.serialize(key));
		}
		return result;
	}

	/** Deserializes the given values, keeping {@code null} entries as {@code null}. */
	private List<@Nullable T> deserializeValues(List<byte @Nullable []> values) throws StorageException {

		var result = new ArrayList<@Nullable T>(values.size());
		for (byte @Nullable [] value : values) {
			// A null marks a key missing from the store and keeps its position, so results stay
			// zippable with the keys.
			if (value == null) {
				result.add(null);
				continue;
			}
			result.add(valueSerializer.deserialize(value));
		}
		return result;
	}

	//==========
	// Query methods
	//==========
	/**
	 * Returns the value associated with the given key. If the index doesn't contain the key, an empty {@link Optional}
	 * is returned.
	 */
	public Optional<T> getValue(UniformPath path) throws StorageException {
		Objects.requireNonNull(path, "path");
		var value = store.get(keySerializer.serialize(path));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(valueSerializer.deserialize(value));
	}

	/**
	 * Bulk query for multiple keys, which are zippable with the returned values. If a path does not exist
	 * {@code null} is returned at its position.
	 *
	 * @see #getExistingValues(Collection)
	 */
	public List<@Nullable T> getValues(Collection<UniformPath> paths) throws StorageException {
		Objects.requireNonNull(paths, "paths");
		// The store returns one entry per key, in key order, with null for missing keys.
		var values = store.get(serializeKeys(paths));
		return deserializeValues(values);
	}

	/**
	 * Bulk query for multiple keys, which are returned with the values in a mapping type. If a path does not exist the
	 * entry is not contained in the result.
	 *
	 * @see #getValues(Collection)
	 */
	public Map<UniformPath, T> getExistingValues(Collection<UniformPath> paths) throws StorageException {
		var result = new HashMap<UniformPath, T>();
		// Relies on getValues keeping input order, so each path lines up with its value.
		for (var keyValue : CollectionUtils.zip(paths, getValues(paths))) {
			if (keyValue.getSecond() != null) {
				result.put(keyValue.getFirst(), keyValue.getSecond());
			}
		}
		return result;
	}

	//==========
	// Ingest methods
	//==========
	/** Sets the given value in the index. Any previous value will be overwritten. */
	public void setValue(UniformPath path, T value) throws StorageException {
		Objects.requireNonNull(path, "path");
		Objects.requireNonNull(value, "value");
		store.put(keySerializer.serialize(path), valueSerializer.serialize(value));
	}

	/** Sets multiple values in the index */
	public void setValues(PairList<UniformPath, T> keysAndValues) throws StorageException {
		var serializedKeysAndValues = new PairList<byte[], byte[]>(keysAndValues.size());
		for (var keyAndValue : keysAndValues) {
			// Keys and values are serialized first and stored with a single put call for the whole
			// batch.
			serializedKeysAndValues.add(
					keySerializer.serialize(keyAndValue.getFirst()),
					valueSerializer.serialize(keyAndValue.getSecond()));
		}
		store.put(serializedKeysAndValues);
	}

	/** Sets multiple values in the index */
	public void setValues(Map<UniformPath, T> keysAndValues) throws StorageException {
		var serializedKeysAndValues = new PairList<byte[], byte[]>(keysAndValues.size());
		for (var keyAndValue : keysAndValues.entrySet()) {
			serializedKeysAndValues.add(
					keySerializer.serialize(keyAndValue.getKey()),
					valueSerializer.serialize(keyAndValue.getValue()));
		}
		store.put(serializedKeysAndValues);
	}

	/** Removes the given value in the index. */
	public void removeValue(UniformPath path) throws StorageException {
		Objects.requireNonNull(path, "path");
		store.remove(keySerializer.serialize(path));
	}

	/** Removes the given values in the index. */
	public void removeValues(Collection<UniformPath> paths) throws StorageException {
		Objects.requireNonNull(paths, "paths");
		store.remove(serializeKeys(paths));
	}

	/**
	 * Remove all entries starting with the given path.
	 * <p>
	 * Note: This method can only be used if the key serializer supports prefix queries.
	 *
	 * @throws StorageException
	 * 			in case of problems with the underlying store.
	 * @throws IllegalStateException
	 * 			in case the key serializer does not support prefix queries, see
	 * 			{@link #verifyPrefixQuerySupport()}
	 */
	public void removeEntriesStartingWith(UniformPath path) throws StorageException {
		Objects.requireNonNull(path, "path");
		// Checked before serializing so an unsuitable serializer fails with IllegalStateException
		// instead of removing by a prefix that means nothing.
		verifyPrefixQuerySupport();
		store.removeByPrefix(keySerializer.serialize(path));
	}

	/** Removes all elements from the index and resets it to the empty state. */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	//==========
	// Key and entry scan methods
	//==========

	/**
	 * Returns all keys as a {@link Set}.
	 * <p>
	 * This method should only be used if all or a huge fraction of the inserted entries should be fetched.
	 *
	 * @throws StorageException
	 * 			in case of problems with the underlying store.
	 */
	public Set<UniformPath> getAllKeys() throws StorageException {
		// An empty prefix matches every key. The prefix-support check is skipped, because scanning
		// everything works with any serializer.
		return getKeysStartingWith(new byte[0]);
	}

	/**
	 * Returns all keys starting with the given path as a {@link Set}.
	 * <p>
	 * Note: This method can only be used if {@link UniformPathSerializer#supportsPrefixQueries()} returns
	 * {@code true} for the key serializer.
	 *
	 * @throws StorageException
	 * 			in case of problems with the underlying store.
	 * @throws IllegalStateException
	 * 			in case the key serializer does not support prefix queries, see
	 * 			{@link #verifyPrefixQuerySupport()}
	 */
	public Set<UniformPath> getKeysStartingWith(UniformPath path) throws StorageException {
		Objects.requireNonNull(path, "path");
		verifyPrefixQuerySupport();
		return getKeysStartingWith(keySerializer.serialize(path));
	}

	/** Returns all keys with the given serialized prefix as a {@link Set}. */
	private Set<UniformPath> getKeysStartingWith(byte[] prefix)
			throws StorageException {
		var callback = new KeyDeserializingAndCollectingCallback();
		// The callback may run from several threads, so it collects into a concurrent set and
		// keeps exceptions instead of throwing them.
		store.scanKeys(prefix, callback);
		return callback.getCollectedKeys();
	}

	/**
	 * Returns all entries as a {@link Map}.
	 * <p>
	 * This method should only be used if all or a huge fraction of the inserted entries should be fetched.
	 *
	 * @throws StorageException
	 * 			in case of problems with the underlying store.
	 * @see #getExistingValues(Collection)
	 * @see #getAllKeys()
	 */
	public Map<UniformPath, T> getAllEntries() throws StorageException {
		// An empty prefix scans all entries, so this works even when the serializer does not
		// support prefix queries.
		return getEntriesStartingWith(new byte[0]);
	}

	/**
	 * Returns the keys and values starting with the given path as a {@link Map}.
	 * <p>
	 * Note: This method can only be used if {@link UniformPathSerializer#supportsPrefixQueries()} returns
	 * {@code true} for the key serializer.
	 *
	 * @throws StorageException
	 * 			in case of problems with the underlying store.
	 * @throws IllegalStateException
	 * 			in case the key serializer does not support prefix queries, see
	 * 			{@link #verifyPrefixQuerySupport()}
	 */
	public Map<UniformPath, T> getEntriesStartingWith(UniformPath path) throws StorageException {
		Objects.requireNonNull(path, "path");
		verifyPrefixQuerySupport();
		return getEntriesStartingWith(keySerializer.serialize(path));
	}

	/** Returns all entries with the given serialized prefix as a {@link Map}. */
	private Map<UniformPath, T> getEntriesStartingWith(byte[] prefix) throws StorageException {
		var callback = new KeyValueDeserializingAndCollectingCallback();
		store.scan(prefix, callback);
		return callback.getCollectedKeysAndValues();
	}

	/** Returns the contained keys out of the provided ones. */
	public Set<UniformPath> getContainedKeys(Collection<UniformPath> paths) throws StorageException {
		Objects.requireNonNull(paths, "paths");
		var values = store.get(serializeKeys(paths));
		var result = new HashSet<UniformPath>();
		// Relies on store.get returning values in the same order as the given paths.
		for (var uniformPathPair : CollectionUtils.zip(paths, values)) {
			if (uniformPathPair.getSecond() != null) {
				result.add(uniformPathPair.getFirst());
			}
		}
		return result;
	}

	//==========
	// Capability methods
	//==========
	@Override
	public IStore getWrappedStore() {
		return store;
	}

	//==========
	// Misc
	//==========
	@Override
	public String toString() {
		return "UniformPathValueIndex{" +
			   "keySerializer=" + keySerializer +
			   '}';
	}

	//==========
	// Result collectors for key only and key value pair queries
	//==========
	/** Exception and thread safe base class for callbacks of scan methods. */
	@ThreadSafe
	private static abstract class UnsynchronizedExceptionHandlingCallbackBase implements IKeyValueCallback {

		private final AtomicReference<StorageException> exceptionHolder = new AtomicReference<>();

		@Override
		public final void callback(byte[] key, byte @Nullable [] value) {
			// Once a deserialization has failed, the remaining entries are skipped because the
			// scan's result will be discarded anyway.
			if (exceptionHolder.get() != null) {
				return; // fail fast
			}
			try {
				callbackWithException(key, value);
			} catch (StorageException e) {
				// Only the first exception is kept; later failures cannot overwrite it.
				exceptionHolder.compareAndSet(null, e);
			}
		}

		/**
		 * Handles a single key/value pair and may throw. Only the first thrown exception is kept and rethrown by
		 * {@link #throwCaughtException()}.
		 */
		protected abstract void callbackWithException(byte[] key, byte @Nullable [] value) throws StorageException;

		/** Throws the caught exception if there is one. */
		protected final void throwCaughtException()
				throws StorageException {
			var exception = exceptionHolder.get();
			if (exception != null) {
				// Wrapped in a new exception so the stack trace shows the caller's thread as well
				// as the callback's cause.
				throw new StorageException(exception);
			}
		}
	}

	/** The callback implementation which collects all deserialized keys into a set. */
	@ThreadSafe
	private final class KeyDeserializingAndCollectingCallback extends UnsynchronizedExceptionHandlingCallbackBase {

		private final Set<UniformPath> collectedKeys =
				ConcurrentHashMap.newKeySet();

		@Override
		protected void callbackWithException(byte[] key, byte @Nullable [] value)
				throws StorageException {
			collectedKeys.add(keySerializer.deserialize(key));
		}

		public Set<UniformPath> getCollectedKeys() throws StorageException {
			throwCaughtException();
			// The exception is checked before returning, so a partly filled set is never handed
			// out after a failure.
			return collectedKeys;
		}
	}

	/** The callback implementation which collects keys and values and stores them into a map. */
	@ThreadSafe
	private final class KeyValueDeserializingAndCollectingCallback extends UnsynchronizedExceptionHandlingCallbackBase {

		private final ConcurrentMap<UniformPath, T> collectedKeysAndValues =
				new ConcurrentHashMap<>();

		@Override
		protected void callbackWithException(byte[] key, byte @Nullable [] value)
				throws StorageException {
			// A full scan must supply a value for every key; a null value throws
			// NullPointerException instead of being stored.
			collectedKeysAndValues.put(keySerializer.deserialize(key),
					valueSerializer.deserialize(Objects.requireNonNull(value, "value")));
		}

		public Map<UniformPath, T> getCollectedKeysAndValues() throws StorageException {
			throwCaughtException();
			return collectedKeysAndValues;
		}
	}

}
