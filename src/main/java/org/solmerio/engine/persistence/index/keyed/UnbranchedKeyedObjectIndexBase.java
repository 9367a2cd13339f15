package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base for unbranched {@link IKeyedObjectIndex} which allows storing all objects
 * within the same store. Layout is as follows:
 * <ul>
 * <li>[<code>OBJECT_PREFIX</code> | <code>ID</code> | <code>SEPARATOR</code> |
 * <code>longToByteArray(timestamp)</code>] -> value
 * </ul>
 */
public abstract class UnbranchedKeyedObjectIndexBase<T> extends KeyedObjectIndexBase<T> implements
		IRollbackableIndex {

	/** Class level logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	protected UnbranchedKeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store, describer);
	}

	/** {@inheritDoc} */
	@Override
	public T getById(String id) throws StorageException {
		// Long.MAX_VALUE - 1 leaves room for getById(id, timestamp) to add one to the timestamp
		// for an exclusive scan end without overflowing.
		return getById(id, Long.MAX_VALUE - 1);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getAllIds() throws StorageException {
		// Uses the same upper bound as getById, so all stored timestamps count as existing.
		return getAllIds(Long.MAX_VALUE - 1);
	}

	/** Returns all ids which exist at the given timestamp. */
	public Set<String> getAllIds(long timestamp) throws StorageException {
		return scanAll(timestamp).getIds();
	}

	/** Returns all ids which exist at the given timestamp, mapped to their most recent timestamp. */
	public Map<String, Long> getAllIdsAndTimestamps(long timestamp) throws StorageException {
		return scanAll(timestamp).getIdsAndTimestamps();
	}

	/**
	 * Helper method for {@link #getAllIds()} and {@link #getAllIdsAndTimestamps(long)}.
	 */
	private AllIdsCollectingCallback scanAll(long timestamp) throws StorageException {
		AllIdsCollectingCallback callback = new AllIdsCollectingCallback(timestamp);
		store.scan(OBJECT_PREFIX, callback);
		return callback;
	}

	/**
	 * Helper callback implementation for {@link #scanAll(long)}.
	 */
	@ThreadSafe
	private final class AllIdsCollectingCallback extends ExceptionHandlingKeyValueCallbackBase {

		/** Map of ids to their most recent timestamp. */
		private final Map<String, Long> itemToTimestamp = new ConcurrentHashMap<>();

		/** Ids whose most recent entry is a removal marker. */
		private final Set<String> removedIds = ConcurrentHashMap.newKeySet();

		/** The latest timestamp to consider. */
		private final long endTimestamp;

		/** Creates a new instance */
		private AllIdsCollectingCallback(long endTimestamp) {
			this.endTimestamp = endTimestamp;
		}

		/** {@inheritDoc} */
		@Override
		public void callbackWithException(byte[] key, byte[] value) throws StorageException {
			// The key ends with an 8-byte encoded timestamp, so the timestamp is read from the
			// last 8 bytes and the id lies between the prefix and the separator.
			int timestampLength = 8;
			long timestamp = ByteArrayUtils
					.byteArrayToLong(Arrays.copyOfRange(key, key.length - timestampLength, key.length));
			// Entries newer than the requested timestamp are ignored, so the result reflects the
			// index state at that point in time.
			if (timestamp > endTimestamp) {
				return;
			}
			String id = convertBytesToId(Arrays.copyOfRange(key, OBJECT_PREFIX.length, key.length - timestampLength
					- SEPARATOR.length));
			// Scan callbacks may arrive in any order and from several threads, so each id keeps
			// only its newest entry. An older entry never replaces a newer one, and a removal
			// marker at the newest timestamp keeps its timestamp but marks the id as removed, so
			// the id is left out of the results.
			itemToTimestamp.compute(id, (ignored, existingTimestamp) -> {
				// With equal timestamps the later callback wins, because only strictly older
				// entries are rejected.
				if (existingTimestamp != null && timestamp < existingTimestamp) {
					return existingTimestamp;
				}
				if (isEmptyValue(value)) {
					removedIds.add(id);
				} else {
					removedIds.remove(id);
				}
				return timestamp;
			});
		}

		/** Returns the set of ids gathered so far. */
		public Set<String> getIds() throws StorageException {
			// Rethrows any exception captured during the scan, so callers never get a partial
			// result silently.
			throwCaughtException();
			Set<String> ids = new HashSet<>(itemToTimestamp.keySet());
			ids.removeAll(removedIds);
			return ids;
		}

		/** Returns the map of ids and timestamps gathered so far. */
		public Map<String, Long> getIdsAndTimestamps() throws StorageException {
			throwCaughtException();
			Map<String, Long> idsAndTimestamps = new HashMap<>(itemToTimestamp);
			idsAndTimestamps.keySet().removeAll(removedIds);
			return idsAndTimestamps;
		}
	}

	/** Returns the newest object with the given id at the given timestamp. */
	public T getById(String id, long timestamp) throws StorageException {
		NewestObjectExtractor collector = new NewestObjectExtractor();
		// The scan covers every version of this id, from timestamp 0 up to and including the
		// requested timestamp, because the end key is exclusive. For example, timestamp 100 scans
		// the keys for 0 through 100.
		store.scan(createObjectKey(id, 0L), createObjectKey(id, incrementTimestamp(timestamp)), collector);
		return collector.getNewestValue();
	}

	/** Stores the given objects at their respective timestamps. */
	public void store(PairList<Long, T> timestampAndObjects) throws StorageException {
		// Objects are sorted by timestamp before storing, so the old-object lookup and cache see
		// versions in chronological order.
		CollectionUtils.sortByFirst(timestampAndObjects);
		UnbranchedObjectUpdateHelper objectUpdateHelper = new UnbranchedObjectUpdateHelper(getLookup());
		for (int i = 0; i < timestampAndObjects.size(); i++) {
			try {
				storeObject(timestampAndObjects.getSecond(i), timestampAndObjects.getFirst(i), objectUpdateHelper);
			} catch (IllegalStateException e) {
				LOGGER.warn(e.getMessage());
			}
		}
		// All keys are written in one batch put, and only after every object has been processed.
		store.put(objectUpdateHelper.getKeysValues());
		storeMetaInformation(objectUpdateHelper.getAllKeys(), objectUpdateHelper.getAllValues());
	}

	/** Removes the given ids at the given timestamp. */
	public void removeIds(long timestamp, List<String> ids) throws StorageException {
		UnbranchedObjectUpdateHelper objectUpdateHelper = new UnbranchedObjectUpdateHelper(getLookup());
		removeIds(timestamp, ids, objectUpdateHelper);
	}

	/** Create the object key. */
	private byte[] createObjectKey(String id, long timestamp) throws StorageException {
		return ByteArrayUtils.concat(OBJECT_PREFIX, convertIdToBytes(id), SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp));
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) {
		// not needed for this implementation
	}

	/** Returns a lookup table which maps all existing ids to a sorted list of timestamps. */
	public Map<String, List<Long>> getLookup() throws StorageException {
		Map<String, List<Long>> lookup = new HashMap<>();
		for (byte[] bytes : StorageUtils.listKeysStartingWith(OBJECT_PREFIX, store)) {
			String id = extractObjectId(bytes);
			long timestamp = extractObjectTimestamp(bytes);

			lookup.computeIfAbsent(id, ignored -> new ArrayList<>()).add(timestamp);
		}

		for (List<Long> timestamps : lookup.values()) {
			// The timestamps are sorted so that getOldObject can binary-search them.
			timestamps.sort(Long::compare);
		}

		return lookup;
	}

	/** Extract object id from key. */
	private static String extractObjectId(byte[] key) {
		return StringUtils.bytesToString(Arrays.copyOfRange(key, OBJECT_PREFIX.length, key.length
				- 8 - SEPARATOR.length));
	}

	/** Extract object timestamp from key. */
	private static long extractObjectTimestamp(byte[] key) {
		return ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, key.length - 8,
				key.length));
	}

	/** {@link ObjectUpdateHelper} for unbranched indices. */
	public class UnbranchedObjectUpdateHelper extends ObjectUpdateHelper {

		/** Lookup which maps all existing ids to a sorted list of timestamps. */
		private final Map<String, List<Long>> lookup;

		/** Creates a new instance. */
		private UnbranchedObjectUpdateHelper(Map<String, List<Long>> lookup) {
			super(UnbranchedKeyedObjectIndexBase.this.getDescriber());
			this.lookup = lookup;
		}

		/** {@inheritDoc} */
		@Override
		protected T getOldObject(T object, long timestamp, String id) throws StorageException {
			// The cache holds the object most recently handled in this batch for the id, so later
			// timestamps of the same id build on it instead of on the stored value.
			T oldObject = oldObjectCache.get(id);

			if (oldObject == null) {
				List<Long> timestamps = lookup.get(id);
				if (!CollectionUtils.isNullOrEmpty(timestamps)) {
					// When the timestamp is not found, binarySearch returns -(insertionPoint) - 1,
					// so -(index + 1) - 1 is the last stored timestamp below it. For example, with
					// [10, 20] and 15, index is -2, the insertion point is 1, and the predecessor
					// is at position 0, which is 10.
					int index = Collections.binarySearch(timestamps, timestamp);
					long lastTimestamp;
					if (index >= 0) {
						lastTimestamp = timestamps.get(index);
					} else {
						int insertionIndex = -(index + 1) - 1;
						if (insertionIndex >= 0) {
							lastTimestamp = timestamps.get(insertionIndex);
						} else {
							// Every stored version lies after this timestamp, so no predecessor
							// exists. The store loop catches this exception and skips the object.
							throw new IllegalStateException(
									"Unable to determine old object for id '%s' and timestamp %d, because only values for later timestamps exist: %s"
											.formatted(id, timestamp, timestamps));
						}
					}

					byte[] newestValue = store.get(createObjectKey(id, lastTimestamp));
					// A removed value or a missing key means there is no old object, so null is
					// returned.
					if (newestValue != null && !Arrays.equals(newestValue, REMOVED_VALUE)) {
						oldObject = describer.deserialize(newestValue);
					}
				}
			}

			// The cache is updated even when oldObject is null, so the next version of this id in
			// the batch sees the current one.
			oldObjectCache.put(id, object);
			return oldObject;
		}

		/** {@inheritDoc} */
		@Override
		public void storeObject(String id, long timestamp, byte[] value) throws StorageException {
			keysValues.add(createObjectKey(id, timestamp), value);
		}

	}

	/**
	 * Helper callback implementation for {@link #getById(String, long)}.
	 */
	@ThreadSafe
	private final class NewestObjectExtractor implements IKeyValueCallback {

		/** The newest timestamp so far */
		private long newestTimestamp = 0;

		/** The value corresponding to the newest timestamp */
		private byte[] newestValue = null;

		/** {@inheritDoc} */
		@Override
		public synchronized void callback(byte[] key, byte[] value) {
			byte[] timestampPart;
			timestampPart = Arrays.copyOfRange(key, key.length - 8, key.length);
			long timestamp = ByteArrayUtils.byteArrayToLong(timestampPart);
			// Starting from 0 with a strict comparison, an entry at timestamp 0 is never chosen,
			// and neither is a later entry with an equal timestamp.
			if (timestamp > newestTimestamp) {
				newestTimestamp = timestamp;
				newestValue = value;
			}
		}

		/** Returns the newest object collected by this callback. */
		public T getNewestValue() throws StorageException {
			// If nothing was found, newestValue stays null and the result depends on
			// deserialize(null).
			return deserialize(newestValue);
		}
	}

}
