package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base class for {@link IKeyedObjectIndex} implementations.
 */
public abstract class KeyedObjectIndexBase<T> extends IndexBase implements IKeyedObjectIndex<T> {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Maximum timestamp value. */
	public static final long MAX_TIMESTAMP = Long.MAX_VALUE - 1;

	/** Separator key to separate columns in the keys. */
	protected static final byte[] SEPARATOR = new byte[] { 1 };

	/** Suffix to indicate values that do not have a set value. */
	private static final byte[] IS_NOT_SET = new byte[] { 2 };

	/** Suffix to indicate values that have a set value. */
	private static final byte[] IS_SET = new byte[] { 3 };

	/** Prefix for object rows. */
	protected static final byte[] OBJECT_PREFIX = new byte[] { 2 };

	/** Prefix for column rows. */
	protected static final byte[] COLUMN_PREFIX = new byte[] { 3 };

	/** Prefix for value. */
	private static final byte[] VALUE_PREFIX = new byte[] { 4 };

	/** Prefix for meta information: key type. */
	private static final byte[] META_KEY_TYPE_PREFIX = new byte[] { 5 };

	/** Prefix for meta information: value. */
	private static final byte[] META_VALUE_PREFIX = new byte[] { 6 };

	/**
	 * Special key/value indicating the object was removed. This is only used in
	 * {@link #COLUMN_PREFIX}, not in {@link #VALUE_PREFIX}.
	 */
	protected static final byte[] REMOVED_VALUE = { 0 };

	/** Separator for lists of values. */
	public static final String VALUE_SEPARATOR = ",";

	/** {@link IKeyedObjectDescriber}. */
	private final IKeyedObjectDescriber<T> describer;

	/** Constructor. */
	protected KeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		// The store is handed to the base class with the flag set to false; every key this class
		// builds starts with one of the one-byte prefixes declared above.
		super(store, false);

		this.describer = describer;
	}

	/** {@inheritDoc} */
	@Override
	public IKeyedObjectDescriber<T> getDescriber() {
		return describer;
	}

	/** {@inheritDoc} */
	@Override
	public List<TimedShallowObjectState> query(List<String> keyColumns, PairList<String, String> exactValueColumns)
			throws StorageException {
		// Long.MAX_VALUE - 1 equals MAX_TIMESTAMP, so the exclusive scan end becomes
		// Long.MAX_VALUE and does not wrap.
		return query(keyColumns, exactValueColumns, Long.MAX_VALUE - 1);
	}

	/** {@inheritDoc} */
	@Override
	public List<TimedShallowObjectState> query(List<String> keyColumns, PairList<String, String> exactValueColumns,
			long timestamp) throws StorageException {

		// Each result state gets one slot per requested column. Key columns take slots 0..k-1 and
		// exact-value columns take k..size-1. For example, 2 key columns and 1 exact pair give
		// size 3, and the pair uses slot 2.
		int size = keyColumns.size() + exactValueColumns.size();
		// If no wanted values specified, avoid full scan
		if (size == 0) {
			return Collections.emptyList();
		}

		Map<String, TimedShallowObjectState> result = new HashMap<>();

		queryKeyColumns(keyColumns, timestamp, size, result);
		// The offset must equal keyColumns.size() so that exact-value slots come after the
		// key-column slots. An object found by any column ends up in the result.
		queryExactValueColumns(exactValueColumns, timestamp, size, keyColumns.size(), result);

		return new ArrayList<>(result.values());
	}

	/** Inserts all objects that are in key columns at the given time. */
	private void queryKeyColumns(List<String> keyColumns, long timestamp, int size,
			Map<String, TimedShallowObjectState> result) throws StorageException {
		for (int i = 0; i < keyColumns.size(); i++) {
			String key = keyColumns.get(i);

			// Timestamp 0 with an empty id is the lowest key of this column. The end key uses
			// timestamp + 1 because the scan end is exclusive, so entries up to and including the
			// timestamp are read.
			byte[] beginKey = createColumnKey(key, 0, "");
			byte[] endKey = createColumnKey(key, incrementTimestamp(timestamp), "");

			// This length covers prefix, column name and separator. The callback reads the 8
			// timestamp bytes right after it, skips one separator byte, and treats the rest as the
			// id.
			int prefixLength = ByteArrayUtils
					.concat(new byte[][] { COLUMN_PREFIX, StringUtils.stringToBytes(key), SEPARATOR }).length;

			StateCompletingCallback callback = new StateCompletingCallback(result, i, size, prefixLength);
			store.scan(beginKey, endKey, callback);
			// Exceptions raised inside the callback are held during the scan and rethrown here.
			callback.throwCaughtException();
		}
	}

	/** Timestamp used in {@link IStore#scan(byte[], byte[], IKeyValueCallback)} is exclusive. */
	protected static long incrementTimestamp(long timestamp) {
		// Only Long.MAX_VALUE is larger than MAX_TIMESTAMP. Clamping it keeps the result from
		// wrapping to Long.MIN_VALUE, which would make the scan range empty.
		if (timestamp > MAX_TIMESTAMP) {
			return MAX_TIMESTAMP;
		}

		return timestamp + 1;
	}

	/** Insert all objects that have any of the exact value columns at the given time. */
	private void queryExactValueColumns(PairList<String, String> exactValueColumns, long timestamp, int size,
			int offset, Map<String, TimedShallowObjectState> result) throws StorageException {
		for (int i = 0; i < exactValueColumns.size(); i++) {
			String key = exactValueColumns.getFirst(i);
			String value = exactValueColumns.getSecond(i);

			// The String overload lowercases the value, so exact matches ignore case. Both bounds
			// use the not-set flag and an empty id.
			byte[] beginKey = createValueKey(key, value, 0, false, "");
			byte[] endKey = createValueKey(key, value, incrementTimestamp(timestamp), false, "");

			List<byte[]> keys = new ArrayList<>();

			KeyCollectingCallback callback = new KeyCollectingCallback(keys);
			store.scanKeys(beginKey, endKey, callback);

			// This length covers prefix, column, separator, value and separator. It is computed
			// from the value as passed in, not from its lowercased form.
			int prefixLength = ByteArrayUtils
					.concat(new byte[][] { VALUE_PREFIX, StringUtils.stringToBytes(key), SEPARATOR,
							StringUtils.stringToBytes(value), SEPARATOR })
					.length;

			// For each entry, we need to check whether it is set or not.

			List<SplitValueKey> splitKeys = CollectionUtils.mapWithException(keys,
					it -> getSplitValueKey(prefixLength, it));
			// IMPORTANT: we need to process the keys in timestamp order. Otherwise, when there are two changes where
			// the later change undoes the earlier one, the later change would be processed first, creating a new object
			// state, and then the earlier one would be processed creating a second state (unrelated to the first one
			// due to the different timestamps), whereas it should affect the same state.
			splitKeys.sort(Comparator.comparingLong(it -> it.timestamp));
			for (SplitValueKey splitKey : splitKeys) {
				// Objects reached only through value keys get a state here, with the same size as
				// the key-column ones.
				TimedShallowObjectState state = result.computeIfAbsent(splitKey.id,
						id -> new TimedShallowObjectState(id, size));
				// A not-set entry stores null, marking the value as gone from that timestamp on.
				String insertedValue = null;
				if (splitKey.isSet) {
					insertedValue = value;
				}
				state.insert(offset + i, splitKey.timestamp, insertedValue);
			}
		}
	}

	/** Turns the given key into a {@link SplitValueKey}. */
	private @NonNull SplitValueKey getSplitValueKey(int prefixLength, byte[] key) throws StorageException {
		// In value keys the isSet byte follows the 8 timestamp bytes directly, with no separator,
		// and the id follows that byte.
		byte[] parts = Arrays.copyOfRange(key, prefixLength, key.length);
		// The parts are timestamp, isSet and then the ID.
		long timestamp = ByteArrayUtils.getLongFromByteArray(parts, 0);
		// Any byte other than IS_SET counts as not set.
		boolean isSet = parts[8] == IS_SET[0];
		String id = convertBytesToId(Arrays.copyOfRange(parts, 8 + 1, parts.length));
		return new SplitValueKey(timestamp, isSet, id);
	}

	/** All keys that appear in the index are stored along with their {@link EKeyedObjectType}. */
	@Override
	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		PairList<String, EKeyedObjectType> result = new PairList<>();
		// The prefix scan returns every key-type entry. The list is synchronized because the
		// callback may be invoked concurrently.
		store.scan(META_KEY_TYPE_PREFIX, (key, value) -> {
			// Drops the one-byte META_KEY_TYPE_PREFIX; the rest is the column name.
			String name = StringUtils.bytesToString(Arrays.copyOfRange(key, 1, key.length));
			synchronized (result) {
				result.add(name, EKeyedObjectType.fromBinaryRepresentation(value));
			}
		});
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public EKeyedObjectType getColumnType(String columnName) throws StorageException {
		PairList<String, EKeyedObjectType> columns = getKnownColumns();

		return IKeyedObjectIndex.getColumnType(columnName, columns);
	}

	/** Returns the known values for the given column. */
	@Override
	public List<String> getKnownValues(String key) throws StorageException {
		List<String> values = new ArrayList<>();

		// The trailing separator keeps column "a" from matching the values of column "ab".
		byte[] prefix = ByteArrayUtils.concat(new byte[][] { META_VALUE_PREFIX, StringUtils.stringToBytes(key),
				SEPARATOR });
		store.scanKeys(prefix, (resultKey, value) -> {
			synchronized (values) {
				// Meta values keep their original case, so values that differ only in case are
				// listed separately. A repeated value shares one store key and appears once.
				values.add(StringUtils.bytesToString(Arrays.copyOfRange(resultKey, prefix.length, resultKey.length)));
			}
		});

		return values;
	}

	/** Remove object with id. */
	protected void removeIds(long timestamp, List<String> ids, ObjectUpdateHelper objectUpdateHelper)
			throws StorageException {
		for (String id : ids) {
			// The removal marker is buffered even when no old object is found.
			objectUpdateHelper.storeObject(id, timestamp, REMOVED_VALUE);

			T oldObject = objectUpdateHelper.getOldObject(null, timestamp, id);
			if (oldObject == null) {
				LOGGER.warn("Trying to remove a keyed object that was never added: " + id);
				continue;
			}
			for (String key : describer.getKeys(oldObject)) {
				String oldValue = objectUpdateHelper.getValue(oldObject, key);
				// Each column of the old object gets a not-set value key and a removed column key,
				// both at the removal timestamp.
				objectUpdateHelper.deregisterValue(id, key, oldValue, timestamp);
				objectUpdateHelper.removeKeyValue(id, key, timestamp);

			}
		}
		// Everything buffered in the helper, including entries from earlier calls, is written in a
		// single put.
		store.put(objectUpdateHelper.getKeysValues());
	}

	/** Inserts an object into the index. */
	protected void storeObject(T object, long timestamp, ObjectUpdateHelper objectUpdateHelper) throws StorageException {
		// Nothing is written to the store here; the caller must put the helper's pairs and call
		// storeMetaInformation.
		String id = describer.getId(object);

		objectUpdateHelper.storeObject(id, timestamp, describer.serialize(object));

		T oldObject = objectUpdateHelper.getOldObject(object, timestamp, id);

		List<String> updatedKeys = describer.getKeys(object);
		for (String key : updatedKeys) {
			objectUpdateHelper.addKey(key);
			String value = objectUpdateHelper.getValue(object, key);
			// A meta value is collected for every key, changed or not. ByteArrayWrapper makes the
			// set deduplicate by content.
			objectUpdateHelper.getAllValues().add(new ByteArrayWrapper(createMetaValueKey(key, value)));

			if (oldObject != null) {
				String oldValue = objectUpdateHelper.getValue(oldObject, key);

				// This compare ignores case, matching the lowercased value keys. A change of case
				// alone writes nothing, so the column key keeps the older spelling.
				if (!value.equalsIgnoreCase(oldValue)) {
					// Value changed, so we need a delete/insert cycle
					objectUpdateHelper.deregisterValue(id, key, oldValue, timestamp);
					objectUpdateHelper.insertNewKeyValue(id, key, value, timestamp);
				}
			} else {
				// A new object registers every key without any deregistration.
				objectUpdateHelper.insertNewKeyValue(id, key, value, timestamp);
			}
		}

		if (oldObject != null) {
			// Check if there was a key that was set previously but is not set here
			Set<String> removedKeys = CollectionUtils.differenceSet(describer.getKeys(oldObject),
					new Collection[] { updatedKeys });
			for (String removedKey : removedKeys) {
				String oldValue = objectUpdateHelper.getValue(oldObject, removedKey);
				objectUpdateHelper.deregisterValue(id, removedKey, oldValue, timestamp);
				objectUpdateHelper.removeKeyValue(id, removedKey, timestamp);
			}
		}
	}

	/** Stores meta-information about keys and values. */
	protected void storeMetaInformation(Set<String> allKeys, Set<ByteArrayWrapper> allValues) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (String key : allKeys) {
			keysValues.add(createMetaKeyTypeKey(key), describer.getType(key).getBinaryRepresentation());
		}

		for (ByteArrayWrapper value : allValues) {
			// Only the key carries information; the value is a one-byte placeholder.
			keysValues.add(value.getBytes(), SEPARATOR);
		}

		store.put(keysValues);
	}

	/** Returns the column key for the value given by the parameters. */
	protected byte[] createColumnKey(String key, long timestamp, String id) throws StorageException {
		// Layout: prefix, column, separator, 8-byte timestamp, separator, id. With timestamp 0 and
		// an empty id, this is the lowest key of the column.
		return ByteArrayUtils.concat(new byte[][] { COLUMN_PREFIX, StringUtils.stringToBytes(key), SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp), SEPARATOR, convertIdToBytes(id) });
	}

	/**
	 * Returns the value key for the value given by the parameters. We expect the value to be already
	 * in lowercase if applicable.
	 */
	private byte[] createValueKey(String key, byte[] value, long timestamp, boolean isSet, String id)
			throws StorageException {
		// The flag byte sorts the not-set entry (2) before the set entry (3) at the same
		// timestamp.
		byte[] isSetValue = IS_NOT_SET;
		if (isSet) {
			isSetValue = IS_SET;
		}
		return ByteArrayUtils.concat(new byte[][] { VALUE_PREFIX, StringUtils.stringToBytes(key), SEPARATOR, value,
				SEPARATOR, ByteArrayUtils.longToByteArray(timestamp), isSetValue, convertIdToBytes(id) });
	}

	/**
	 * Returns the value key for the value given by the parameters. This method transforms the value
	 * into lowercase.
	 */
	private byte[] createValueKey(String key, String value, long timestamp, boolean isSet, String id)
			throws StorageException {
		return createValueKey(key, StringUtils.stringToBytes(value.toLowerCase()), timestamp, isSet, id);
	}

	/** Returns the "meta key type" key for the given key. */
	private static byte[] createMetaKeyTypeKey(String key) {
		return ByteArrayUtils.concat(new byte[][] { META_KEY_TYPE_PREFIX, StringUtils.stringToBytes(key) });
	}

	/** Returns the "meta value" key for the given key and value. */
	private static byte[] createMetaValueKey(String key, String value) {
		return ByteArrayUtils.concat(new byte[][] { META_VALUE_PREFIX, StringUtils.stringToBytes(key), SEPARATOR,
				StringUtils.stringToBytes(value) });
	}

	/** Deserializes the object, or returns <code>null</code> for an empty value. */
	protected @Nullable T deserialize(byte[] value) throws StorageException {
		// A stored value equal to the single zero byte REMOVED_VALUE is read as removed, not
		// deserialized.
		if (isEmptyValue(value)) {
			return null;
		}
		return describer.deserialize(value);
	}

	/** Returns <code>true</code> if the value is empty. */
	protected static boolean isEmptyValue(byte[] value) {
		return value == null || Arrays.equals(value, REMOVED_VALUE);
	}

	/** Converts the given ID to a byte array. */
	protected byte[] convertIdToBytes(String id) throws StorageException {
		// Overrides must stay the exact inverse of convertBytesToId, because ids are recovered
		// from key suffixes.
		return StringUtils.stringToBytes(id);
	}

	/** Reverse of {@link #convertIdToBytes(String)}. */
	protected String convertBytesToId(byte[] id) throws StorageException {
		return StringUtils.bytesToString(id);
	}

	/**
	 * Update helper that additionally tracks object values and old objects.
	 */
	protected abstract class ObjectUpdateHelper extends UpdateHelper {

		/**
		 * Whenever we need to query the values of a specific object, we first look up the function to access this column. We cache the mapping.
		 */
		private final Map<String, Function<T, String>> accessors = new HashMap<>();

		/** The set of all values in all columns. */
		private final Set<ByteArrayWrapper> allValues = new HashSet<>();

		/**
		 * In some code paths, we need to read the old object. When we need to read it multiple times,
		 * we cache the result here.
		 */
		protected final Map<String, T> oldObjectCache = new HashMap<>();

		/** {@link IKeyedObjectDescriber} for the objects backing this index. */
		protected final IKeyedObjectDescriber<T> describer;

		/** Constructor. */
		protected ObjectUpdateHelper(IKeyedObjectDescriber<T> describer) {
			this.describer = describer;
		}

		/**
		 * Adds a command to the key value pairs to store the given object.
		 */
		public abstract void storeObject(String id, long timestamp, byte[] value) throws StorageException;

		/**
		 * Returns the old object. We return <code>null</code> if the object doesn't have an old version.
		 */
		protected abstract T getOldObject(T object, long timestamp, String id) throws StorageException;

		/**
		 * Provides access to the value of the given object in the given column, while delegating to a
		 * cached {@link #accessors}.
		 */
		private @NonNull String getValue(T object, String key) {
			// The accessor is looked up once per column per helper. A null value becomes "", so
			// null and empty cannot be told apart in the index.
			String value = accessors.computeIfAbsent(key, describer::getValueAccessor).apply(object);
			if (value == null) {
				value = "";
			}
			return value;
		}

		/** See {@link #allValues}. */
		public Set<ByteArrayWrapper> getAllValues() {
			return allValues;
		}
	}

	/**
	 * Base class for data structures that help with updates by unifying the representation of the
	 * updated objects.
	 */
	public class UpdateHelper {

		/** All keys that have been used in updates thus far. */
		private final Set<String> allKeys = new HashSet<>();

		/**
		 * Append only list of all key-value pair operations. These will be written out to the
		 * {@link #store} at the end of the update.
		 */
		protected final PairList<byte[], byte[]> keysValues = new PairList<>();

		/** Emits key/value pairs used to remove a value. */
		public void deregisterValue(String id, String key, String oldValue, long timestamp) throws StorageException {
			// A change writes this entry and the new set entry at the same timestamp. They have
			// different values, so they use different keys.
			keysValues.add(createValueKey(key, oldValue, timestamp, false, id), SEPARATOR);
		}

		/** Emits key/value pairs to create a new value edge, meaning that the value was not set before. */
		public void insertNewKeyValue(String id, String key, String value, long timestamp) throws StorageException {
			keysValues.add(createValueKey(key, value, timestamp, true, id), SEPARATOR);
			// The column key stores the value in its original case, while the value key stores it
			// lowercased.
			keysValues.add(createColumnKey(key, timestamp, id), StringUtils.stringToBytes(value));
		}

		/** Emits key/value pairs to remove a column. */
		public void removeKeyValue(String id, String key, long timestamp) throws StorageException {
			keysValues.add(createColumnKey(key, timestamp, id), REMOVED_VALUE);
		}

		/** Adds a key to the set of used keys. */
		public void addKey(String key) {
			allKeys.add(key);
		}

		/** See {@link #allKeys}. */
		public Set<String> getAllKeys() {
			return allKeys;
		}

		/** See {@link #keysValues}. */
		public PairList<byte[], byte[]> getKeysValues() {
			return keysValues;
		}

	}

	/** @see TimedShallowObjectState */
	@ThreadSafe
	private class StateCompletingCallback extends ExceptionHandlingKeyValueCallbackBase {

		/** The output. */
		private final Map<String, TimedShallowObjectState> result;

		/** The key index. */
		private final int keyIndex;

		/** The key size. */
		private final int keySize;

		/** The prefix length. */
		private final int prefixLength;

		/** Constructor. */
		private StateCompletingCallback(Map<String, TimedShallowObjectState> result, int keyIndex, int keySize,
				int prefixLength) {
			this.result = result;
			this.keyIndex = keyIndex;
			this.keySize = keySize;
			this.prefixLength = prefixLength;
		}

		/** {@inheritDoc} */
		@Override
		protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
			// We have the full column key here, therefore we have to do another extraction
			long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, prefixLength,
					prefixLength + 8));
			// Skips the 8 timestamp bytes plus the separator that precedes the id.
			String id = convertBytesToId(Arrays.copyOfRange(key, prefixLength + 8 + 1, key.length));

			if (Arrays.equals(value, REMOVED_VALUE)) {
				// Removed values are inserted as null
				value = null;
			}

			// The result map and its states are shared by all callback threads.
			synchronized (result) {
				TimedShallowObjectState state = result.computeIfAbsent(id, x -> new TimedShallowObjectState(x, keySize));
				// The removal marker reaches the state as null.
				state.insert(keyIndex, timestamp, StringUtils.bytesToString(value));
			}
		}
	}

	/** @see #createValueKey */
	private record SplitValueKey(long timestamp, boolean isSet, String id) {
	}
}
