package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base implementation for an index for objects described by an
 * {@link IKeyedObjectDescriber}.
 * 
 * 
 * <p>
 * Implementation details:
 * <p>
 * The index uses {@link IStore} and stores objects serialized by the
 * describer.
 */
public class KeyedObjectIndexBase<T> extends IndexBase implements IRollbackableIndex {

	/**
	 * Maximum supported timestamp.
	 */
	public static final long MAX_TIMESTAMP = Long.MAX_VALUE - 1;

	/**
	 * Separator between keys and values.
	 */
	private static final byte[] SEPARATOR = new byte[] { 0x01 };

	/**
	 * Prefixes below are used to create different types of keys.
	 */
	private static final byte[] OBJECT_PREFIX = new byte[] { 0x02 };

	/** See {@link #OBJECT_PREFIX}. */
	private static final byte[] COLUMN_PREFIX = new byte[] { 0x03 };

	/** See {@link #OBJECT_PREFIX}. */
	private static final byte[] VALUE_PREFIX = new byte[] { 0x04 };

	/** See {@link #OBJECT_PREFIX}. */
	private static final byte[] META_KEY_TYPE_PREFIX = new byte[] { 0x05 };

	/** See {@link #OBJECT_PREFIX}. */
	private static final byte[] META_VALUE_PREFIX = new byte[] { 0x06 };

	/** See {@link #OBJECT_PREFIX}. */
	private static final byte[] FREE_PREFIX = new byte[] { 0x29 };

	/** Describer for the type managed by the index */
	private final IKeyedObjectDescriber<T> describer;

	/** Constructor */
	public KeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store);
		this.describer = describer;
	}

	/** Returns the describer of this instance */
	public IKeyedObjectDescriber<T> getDescriber() {
		return describer;
	}

	/** Returns the newest object with the given id */
	public T getById(String id) throws StorageException {
		// MAX_TIMESTAMP is one below Long.MAX_VALUE so the timestamp + 1 end key cannot overflow.
		return getById(id, MAX_TIMESTAMP);
	}

	/** Returns the newest object with the given id at or before the timestamp */
	public T getById(String id, long timestamp) throws StorageException {
		NewestObjectExtractor collector = new NewestObjectExtractor();

		// Object keys end in the 8-byte timestamp. The end key is timestamp + 1 so a version
		// stored at exactly timestamp falls inside the range.
		store.scan(createObjectKey(id, 0), createObjectKey(id, timestamp + 1),
				collector);

		return collector.getNewestValue();
	}

	/** Queries the index for the given value columns */
	public List<TimedShallowObjectState> query(List<String> valueColumns,
			PairList<String, String> exactValueColumns) throws StorageException {
		return query(valueColumns, exactValueColumns, MAX_TIMESTAMP);
	}

	/** Queries the index for the given value columns at a specific time */
	public List<TimedShallowObjectState> query(List<String> valueColumns,
			PairList<String, String> exactValueColumns, long timestamp)
			throws StorageException {
		// Each result state gets one slot per requested column. Value columns take slots 0..n-1,
		// and exact value columns follow at offset n.
		int size = valueColumns.size() + exactValueColumns.size();
		// Without columns there is nothing to scan, so no state is created.
		if (size == 0) {
			return Collections.emptyList();
		}

		Map<String, TimedShallowObjectState> result = new HashMap<>();

		queryKeyColumns(valueColumns, timestamp, size, result);
		queryExactValueColumns(exactValueColumns, timestamp, size,
				valueColumns.size(), result);

		return new ArrayList<>(result.values());
	}

	/** Queries key columns into the result map */
	private void queryKeyColumns(List<String> valueColumns, long timestamp,
			int size, Map<String, TimedShallowObjectState> result)
			throws StorageException {
		for (int i = 0; i < valueColumns.size(); i++) {
			String key = valueColumns.get(i);
			// Begin and end keys use an empty id, so they sort before every entry at their
			// timestamp. The range thus takes all changes of this column up to timestamp.
			byte[] beginKey = createColumnKey(key, 0, "");
			byte[] endKey = createColumnKey(key, timestamp + 1, "");

			// This is the length of prefix, key and separator, after which the timestamp starts;
			// for a key encoding to 3 bytes it is 5.
			int prefixLength = ByteArrayUtils.concat(new byte[][] {
					COLUMN_PREFIX, StringUtils.stringToBytes(key), SEPARATOR }).length;

			store.scan(beginKey, endKey,
					new StateCompletingCallback(result, i, size, prefixLength));
		}
	}

	/** Queries exact value columns into the result map */
	private void queryExactValueColumns(
			PairList<String, String> exactValueColumns, long timestamp,
			int size, int offset, Map<String, TimedShallowObjectState> result)
			throws StorageException {
		for (int i = 0; i < exactValueColumns.size(); i++) {
			String key = exactValueColumns.getFirst(i);
			String value = exactValueColumns.getSecond(i);

			byte[] beginKey = createValueKey(key,
					StringUtils.stringToBytes(value), 0, false, "");
			byte[] endKey = createValueKey(key, StringUtils.stringToBytes(value),
					timestamp + 1, false, "");

			List<byte[]> keys = new ArrayList<>();
			KeyCollectingCallback callback = new KeyCollectingCallback(keys);

			// Only keys are needed, since the set/un-set flag, timestamp and id are all encoded in
			// the value key.
			store.scanKeys(beginKey, endKey, callback);

			// Everything before the timestamp is cut off; e.g. a 3-byte key and 2-byte value give
			// 1 + 3 + 1 + 2 + 1 = 8.
			int prefixLength = ByteArrayUtils.concat(new byte[][] { VALUE_PREFIX,
					StringUtils.stringToBytes(key), SEPARATOR,
					StringUtils.stringToBytes(value), SEPARATOR }).length;

			List<SplitValueKey> splitKeys = CollectionUtils.map(keys,
					k -> new SplitValueKey(Arrays.copyOfRange(k, prefixLength,
							k.length)));

			Collections.sort(splitKeys,
					Comparator.comparingLong(x -> x.timestamp));
			for (SplitValueKey splitKey : splitKeys) {
				TimedShallowObjectState state = result.computeIfAbsent(
						splitKey.id, id -> new TimedShallowObjectState(id, size));
				// An un-set entry is recorded as null, meaning the object no longer had this value
				// from that timestamp on.
				String insertedValue = null;
				if (splitKey.isSet) {
					insertedValue = value;
				}

				// Exact value columns are stored after the value columns, hence the offset.
				state.insert(offset + i, splitKey.timestamp, insertedValue);

			}

		}

	}

	/** Returns all Keys storable in this index with their types */
	public PairList<String, EKeyedObjectType> getKnownColumns()
			throws StorageException {
		PairList<String, EKeyedObjectType> result = new PairList<>();

		// The leading prefix byte is stripped to get the column name. The list is guarded in case
		// the store calls back from several threads.
		store.scan(META_KEY_TYPE_PREFIX, (key, value) -> {
			String name = StringUtils.bytesToString(Arrays.copyOfRange(key, 1,
					key.length));
			synchronized (result) {
				result.add(name, EKeyedObjectType.fromBinaryRepresentation(value));
			}
		});

		return result;

	}

	/** Returns values of a given key that are known to the index */
	public List<String> getKnownValues(String key) throws StorageException {
		List<String> values = new ArrayList<>();
		byte[] prefix = ByteArrayUtils.concat(new byte[][] {
				META_VALUE_PREFIX, StringUtils.stringToBytes(key), SEPARATOR });
		store.scanKeys(
				prefix,
				(resultKey, value) -> {
					synchronized (values) {
						// Known values are the bytes after prefix, key and separator.
						values.add(StringUtils.bytesToString(Arrays.copyOfRange(
								resultKey, prefix.length, resultKey.length)));
					}
				});
		return values;

	}

	/**
	 * Stores objects.
	 * <p>
	 * <b>Note:</b> This method does currently not check if the timestamps are
	 * newer that the already stored ones. To ensure correctness, only newer
	 * timestamps should be used.
	 */
	public void store(PairList<Long, T> timestampAndObjects)
			throws StorageException {
		// Sorting by timestamp ensures each object is compared with its direct predecessor in time
		// when the change entries are built.
		CollectionUtils.sortByFirst(timestampAndObjects);
		Map<String, Function<T, String>> accessors = new HashMap<>();
		Set<String> allKeys = new HashSet<>();
		Set<ByteArrayWrapper> allValues = new HashSet<>();
		PairList<byte[], byte[]> keysValues = new PairList<>();
		// Entries are only written after the loop, so earlier versions of an id in this batch come
		// from this cache rather than from the store.
		Map<String, T> oldObjectCache = new HashMap<>();
		for (int i = 0; i < timestampAndObjects.size(); i++) {
			storeObject(timestampAndObjects.getSecond(i),
					timestampAndObjects.getFirst(i), accessors, allKeys,
					allValues, keysValues, oldObjectCache);

		}

		// Object and change entries are written first, then column types and known values.
		store.put(keysValues);
		storeMetaInformation(allKeys, allValues);
	}

	/** Serializes an object and inserts it into the keysValues list */
	private void storeObject(T object, long timestamp,
			Map<String, Function<T, String>> accessors, Set<String> allKeys,
			Set<ByteArrayWrapper> allValues, PairList<byte[], byte[]> keysValues,
			Map<String, T> oldObjectCache) throws StorageException {

		String id = describer.getId(object);

		keysValues.add(createObjectKey(id, timestamp), describer.serialize(object));

		T oldObject = oldObjectCache.get(id);
		if (oldObject == null) {
			// Only the first occurrence of an id per batch reads the store; timestamp - 1 fetches
			// the newest version strictly before this one.
			oldObject = getById(id, timestamp - 1);
		}
		oldObjectCache.put(id, object);

		for (String key : describer.getKeys(object)) {
			allKeys.add(key);
			Function<T, String> accessor = accessors.computeIfAbsent(key,
					describer::getValueAccessor);
			// Null values are stored as the empty string, so the two cannot be told apart in the
			// index.
			byte[] value = stringToBytesSafe(accessor.apply(object));

			allValues.add(new ByteArrayWrapper(createMetaValueKey(key, value)));
			if (oldObject != null) {
				byte[] oldValue = stringToBytesSafe(accessor.apply(oldObject));

				// Unchanged values add no entries. A change writes an un-set entry for the old
				// value and set entries for the new one at the same timestamp.
				if (!Arrays.equals(value, oldValue)) {
					keysValues.add(createValueKey(key, oldValue, timestamp, false,
							id), SEPARATOR);
					insertNewKeyValue(id, key, value, timestamp, keysValues);
				}
			} else {
				// Without a predecessor, every key of the object is recorded as newly set.
				insertNewKeyValue(id, key, value, timestamp, keysValues);
			}

		}

	}

	/**
	 * Inserts a new key value pair for the given id/key/value/timestamp record
	 */
	private static void insertNewKeyValue(String id, String key, byte[] value,
			long timestamp, PairList<byte[], byte[]> keysValues) {
		// The value key marks the object as having this value; the column key carries the value
		// itself for column queries.
		keysValues.add(createValueKey(key, value, timestamp, true, id), SEPARATOR);
		keysValues.add(createColumnKey(key, timestamp, id), value);
	}

	/** Converts strings to bytes, using the empty string for null */
	private static byte[] stringToBytesSafe(String s) {
		if (s == null) {
			s = "";
		}
		return StringUtils.stringToBytes(s);
	}

	/** Adds metainformation to the store */
	private void storeMetaInformation(Set<String> allKeys,
			Set<ByteArrayWrapper> allValues) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (String key : allKeys) {
			keysValues.add(createMetaKeyTypeKey(key), describer.getType(key)
					.getBinaryRepresentation());
		}
		for (ByteArrayWrapper value : allValues) {
			// Known values live only in the key, and SEPARATOR is a placeholder value.
			keysValues.add(value.getBytes(), SEPARATOR);
		}

		store.put(keysValues);

	}

	/** Creates the binary representation of an object key */
	private static byte[] createObjectKey(String id, long timestamp) {
		// Layout is prefix, id, separator, 8-byte timestamp. The timestamp is last so it can be
		// read from the final 8 bytes.
		return ByteArrayUtils.concat(new byte[][] { OBJECT_PREFIX,
				StringUtils.stringToBytes(id), SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp) });
	}

	/** Creates the binary representation of a column key. */
	private static byte[] createColumnKey(String key, long timestamp, String id) {
		// Layout is prefix, key, separator, 8-byte timestamp, separator, id. The id starts 9 bytes
		// after the key part.
		return ByteArrayUtils.concat(new byte[][] { COLUMN_PREFIX,
				StringUtils.stringToBytes(key), SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp), SEPARATOR,
				StringUtils.stringToBytes(id) });
	}

	/** Creates the binary representation of a value key. */
	private static byte[] createValueKey(String key, byte[] value, long timestamp,
			boolean isSet, String id) {
		// This is the flag byte after the timestamp: OBJECT_PREFIX's byte means un-set,
		// COLUMN_PREFIX's byte means set. SplitValueKey reads it back.
		byte[] isSetValue = OBJECT_PREFIX;
		if (isSet) {
			isSetValue = COLUMN_PREFIX;
		}

		// Layout is prefix, key, separator, value, separator, 8-byte timestamp, flag, id.
		return ByteArrayUtils.concat(new byte[][] { VALUE_PREFIX,
				StringUtils.stringToBytes(key), SEPARATOR, value, SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp), isSetValue,
				StringUtils.stringToBytes(id) });
	}

	/**
	 * Creates the binary representation of a key type data type key.
	 */
	private static byte[] createMetaKeyTypeKey(String key) {
		return ByteArrayUtils.concat(new byte[][] { META_KEY_TYPE_PREFIX,
				StringUtils.stringToBytes(key) });
	}

	/** Creates the binary representation of a meta value key. */
	private static byte[] createMetaValueKey(String key, byte[] value) {
		return ByteArrayUtils.concat(new byte[][] { META_VALUE_PREFIX,
				StringUtils.stringToBytes(key), SEPARATOR, value });
	}

	/** Creates an unused (free) key */
	protected static byte[] createFreeKey(String name) {
		return ByteArrayUtils.concat(new byte[][] { FREE_PREFIX,
				StringUtils.stringToBytes(name) });
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch)
			throws StorageException {
		// Only the "#non-branched#" entry is used; without it nothing is rolled back.
		if (!timestampByBranch.containsKey("#non-branched#")) {
			return;
		}
		long rollbackTimestamp = timestampByBranch.get("#non-branched#");

		// We cannot immediately delete the elements because we are iterating
		List<byte[]> toBeDeleted = Collections.synchronizedList(new ArrayList<>());

		// Only entries newer than the rollback timestamp are removed, and entries at exactly that
		// timestamp stay. Meta type and known-value entries are not touched.
		store.scanKeys(OBJECT_PREFIX, (key, val) -> {
			if (extractObjectTimestamp(key) > rollbackTimestamp) {
				toBeDeleted.add(key);
			}
		});

		store.scanKeys(COLUMN_PREFIX, (key, val) -> {
			if (extractColumnTimestamp(key) > rollbackTimestamp) {
				toBeDeleted.add(key);
			}
		});

		store.scanKeys(VALUE_PREFIX, (key, val) -> {
			if (extractValueTimestamp(key) > rollbackTimestamp) {
				toBeDeleted.add(key);
			}
		});

		store.remove(toBeDeleted);
	}

	/** Extracts timestamp from object key */
	private static long extractObjectTimestamp(byte[] key) {
		return ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, key.length
				- Long.BYTES, key.length));
	}

	/** Extracts timestamp from column key */
	private static long extractColumnTimestamp(byte[] key) {
		// Reads the 8 bytes after the first separator, so the key must not encode to bytes
		// containing 0x01.
		int separatorIndex = ByteArrayUtils.indexOf(SEPARATOR, key,
				COLUMN_PREFIX.length);
		return ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key,
				separatorIndex + 1, separatorIndex + 1 + Long.BYTES));
	}

	/** Extracts timestamp from value key */
	private static long extractValueTimestamp(byte[] key) {
		int separatorIndex = ByteArrayUtils.indexOf(SEPARATOR, key,
				VALUE_PREFIX.length);

		// The second separator ends the value, so neither key nor value bytes may contain 0x01.
		separatorIndex = ByteArrayUtils.indexOf(SEPARATOR, key, separatorIndex + 1);

		return ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key,
				separatorIndex + 1, separatorIndex + 1 + Long.BYTES));
	}

	/** Keeps track of newest objects */
	private final class NewestObjectExtractor implements IKeyValueCallback {
		/** Newest timestamp */
		private long newestTimestamp = 0;

		/** Newest object value */
		private byte[] newestValue = null;

		/** {@inheritDoc} */
		@Override
		public synchronized void callback(byte[] key, byte[] value) {
			byte[] timestampPart = Arrays.copyOfRange(key, key.length
					- Long.BYTES, key.length);
			long timestamp = ByteArrayUtils.byteArrayToLong(timestampPart);

			// Tracking the maximum keeps the newest version whatever order the scan delivers
			// entries in. Since the start is 0, versions need timestamps above 0 to be returned.
			if (timestamp > newestTimestamp) {
				newestTimestamp = timestamp;
				newestValue = value;
			}

		}

		/** Returns the object represented by the newest value */
		public T getNewestValue() throws StorageException {
			if (newestValue == null) {
				return null;
			}
			return describer.deserialize(newestValue);
		}
	}

	/**
	 * Callback implementation that feeds the timestamped values of a column
	 * into the result map.
	 */
	private final class StateCompletingCallback implements IKeyValueCallback {

		/** Index of key column */
		private final int keyIndex;

		/** Prefix length that is known */
		private final int prefixLength;

		/** Total number of keys */
		private final int keySize;

		/** target map */
		private final Map<String, TimedShallowObjectState> result;

		/** Constructor */
		private StateCompletingCallback(
				Map<String, TimedShallowObjectState> result, int keyIndex,
				int keySiize, int prefixLength) {
			this.result = result;
			this.keyIndex = keyIndex;
			this.keySize = keySiize;
			this.prefixLength = prefixLength;

		}

		/** {@inheritDoc} */
		@Override
		public synchronized void callback(byte[] key, byte[] value) {
			// The timestamp directly follows the known prefix, and the id starts after it and one
			// separator.
			long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(
					key, prefixLength, prefixLength + Long.BYTES));

			String id = StringUtils.bytesToString(Arrays.copyOfRange(key,
					prefixLength + Long.BYTES + SEPARATOR.length, key.length));

			TimedShallowObjectState state = result.computeIfAbsent(id,
					x -> new TimedShallowObjectState(x, keySize));
			state.insert(keyIndex, timestamp, StringUtils.bytesToString(value));
		}
	}

	/**
	 * Represents a value key *without* the prefix and the key/value combination
	 */
	private static class SplitValueKey {

		/** Timestamp */
		private final long timestamp;

		/** Whether the column is set. If false, it is un-set. */
		private final boolean isSet;

		/** Object Id */
		private final String id;

		/** Constructor */
		public SplitValueKey(byte[] parts) {
			this.timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOf(parts,
					Long.BYTES));
			// Byte 8 is the set/un-set flag written by createValueKey, and the id follows it.
			this.isSet = parts[Long.BYTES] == COLUMN_PREFIX[0];
			id = StringUtils.bytesToString(Arrays.copyOfRange(parts, Long.BYTES
					+ SEPARATOR.length, parts.length));
		}

	}

}
