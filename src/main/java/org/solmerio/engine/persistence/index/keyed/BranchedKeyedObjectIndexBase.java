package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * A variant of {@link KeyedObjectIndexBase} that keeps only the latest version
 * of each object, stored under the object key derived from its ID.
 */
public abstract class BranchedKeyedObjectIndexBase<T> extends KeyedObjectIndexBase<T> {

	/**
	 * Constructor.
	 */
	protected BranchedKeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store, describer);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getAllIds() throws StorageException {
		Set<String> keys = Collections.synchronizedSet(new HashSet<>());

		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Empty values in the object range are skipped, so only IDs with a stored state
				// are returned.
				if (isEmptyValue(value)) {
					return;
				}
				// The scan yields full keys; the prefix is stripped so the ID bytes convert back
				// to the ID given to createObjectKey.
				key = ByteArrayUtils.removePrefix(OBJECT_PREFIX, key);
				keys.add(convertBytesToId(key));
			}

		};

		store.scan(OBJECT_PREFIX, callback);
		// Errors raised inside the callback are caught there and only rethrown here, after the
		// scan has finished.
		callback.throwCaughtException();

		return keys;
	}

	/**
	 * Stores the given objects.
	 * 
	 * @param timestamp
	 *            Timestamp of the execution which produced the objects.
	 * @param testEntries
	 *            (new) state for the objects. If intend is to remove an object's
	 *            state, use {@link #removeIds(long, List)} (also see
	 *            {@link #isEmptyValue(byte[])}).
	 * @throws StorageException
	 */
	public void store(long timestamp, List<T> testEntries) throws StorageException {
		BranchedObjectUpdateHelper objectUpdateHelper = new BranchedObjectUpdateHelper(timestamp);

		List<String> ids = CollectionUtils.map(testEntries, t -> getDescriber().getId(t));
		// Old states must be cached before any storeObject call, because getOldObject asserts that
		// every ID was preloaded.
		objectUpdateHelper.preloadOldObjects(ids);

		for (T testEntry : testEntries) {
			storeObject(testEntry, timestamp, objectUpdateHelper);
		}

		// All new values are written in one batch put after every entry has been processed.
		store.put(objectUpdateHelper.keysValues);

		// Meta information is updated only after the objects are written, using every key and
		// value collected by the helper.
		storeMetaInformation(objectUpdateHelper.getAllKeys(), objectUpdateHelper.getAllValues());
	}

	/**
	 * Removes values for the given IDs in the index.
	 * 
	 * @param timestamp
	 *            The timestamp at which the ID is removed.
	 * @param ids
	 *            The IDs to remove.
	 */
	public void removeIds(long timestamp, List<String> ids) throws StorageException {
		BranchedObjectUpdateHelper objectUpdateHelper = new BranchedObjectUpdateHelper(timestamp);
		// removeIds goes through the same old-object lookup as store, so preloading is needed here
		// as well.
		objectUpdateHelper.preloadOldObjects(ids);

		super.removeIds(timestamp, ids, objectUpdateHelper);
	}

	/** {@inheritDoc} */
	@Override
	public T getById(String id) throws StorageException {
		// Only one key per ID exists, so this read returns the latest state; earlier versions are
		// not kept.
		byte[] value = store.get(createObjectKey(id));
		return deserialize(value);
	}

	/**
	 * Returns the objects for the given ids.
	 * 
	 * @param ids
	 *            The identifiers of the objects to retrieve.
	 * @return The objects in the same order as the supplied identifiers.
	 */
	public List<T> getByIds(List<String> ids) throws StorageException {
		List<byte[]> keys = CollectionUtils.mapWithException(ids, this::createObjectKey);
		// The store returns values in key order, which keeps results aligned with the order of the
		// given IDs.
		List<byte[]> values = store.get(keys);
		return CollectionUtils.mapWithException(values, this::deserialize);
	}

	/** Returns all known objects. */
	public List<T> getAllObjects() throws StorageException {
		List<T> results = Collections.synchronizedList(new ArrayList<>());
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Entries marked as removed stay in the store as REMOVED_VALUE and must be skipped
				// here.
				if (!Arrays.equals(value, REMOVED_VALUE)) {
					results.add(deserialize(value));
				}
			}
		};
		store.scan(OBJECT_PREFIX, callback);
		callback.throwCaughtException();

		return results;
	}

	/**
	 * Applies the given function to all stored objects and returns the resulting
	 * list of values.
	 */
	public <R> List<R> mapAllObjects(Function<Pair<String, T>, R> mapper)
			throws StorageException {

		// The list is synchronized because the callback is marked thread safe and may be invoked
		// concurrently.
		List<R> results = Collections.synchronizedList(new ArrayList<>());

		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				if (isEmptyValue(value)) {
					return;
				}
				key = ByteArrayUtils.removePrefix(OBJECT_PREFIX, key);

				// Removed entries are skipped only after the empty check, so neither state reaches
				// the mapper.
				if (!Arrays.equals(value, REMOVED_VALUE)) {
					String expandedKey = convertBytesToId(key);
					T valueObject = deserialize(value);
					results.add(mapper.apply(Pair.createPair(expandedKey, valueObject)));
				}
			}

		};

		store.scan(OBJECT_PREFIX, callback);
		callback.throwCaughtException();

		return results;
	}

	/**
	 * Creates the key for the latest version of the object with the given ID in the
	 * version store.
	 */
	private byte[] createObjectKey(String id) throws StorageException {
		return ByteArrayUtils.concat(OBJECT_PREFIX, convertIdToBytes(id));
	}

	/**
	 * A helper for keeping track of which objects were updated or removed. and
	 * updating meta information after all objects were added/updated/removed.
	 */
	public class BranchedObjectUpdateHelper extends ObjectUpdateHelper {

		/** The timestamp of the update. */
		private final long timestamp;

		/** Constructor. */
		private BranchedObjectUpdateHelper(long timestamp) {
			super(getDescriber());
			this.timestamp = timestamp;
		}

		/** {@inheritDoc} */
		@Override
		protected T getOldObject(T object, long timestamp, String id) {
			// A helper serves one timestamp; mixing timestamps inside one update is treated as a
			// contract violation.
			CCSMAssert.isTrue(timestamp == this.timestamp, "Timestamps did not match");
			CCSMAssert.isTrue(oldObjectCache.containsKey(id), "Element with ID " + id + " was not preloaded");
			// The cache entry is replaced with the new object, so a second update of the same ID
			// in one batch sees the first as its old state.
			return oldObjectCache.put(id, object);
		}

		/** {@inheritDoc} */
		@Override
		public void storeObject(String id, long timestamp, byte[] value) throws StorageException {
			// The timestamp is not part of the key, so each write replaces the previous version of
			// that ID.
			keysValues.add(createObjectKey(id), value);
		}

		/** Pre-loads old objects */
		private void preloadOldObjects(List<String> ids) throws StorageException {
			List<byte[]> keys = CollectionUtils.mapWithException(ids, BranchedKeyedObjectIndexBase.this::createObjectKey);
			List<byte[]> values = store.get(keys);

			List<T> list = CollectionUtils.mapWithException(values, BranchedKeyedObjectIndexBase.this::deserialize);
			// IDs and loaded values are paired by position, which depends on store.get keeping the
			// key order.
			CollectionUtils.forEach(ids, list, oldObjectCache::put);
		}
	}
}
