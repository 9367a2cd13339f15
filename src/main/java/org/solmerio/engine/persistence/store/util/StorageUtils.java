package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import java.util.Arrays;
import org.solmerio.engine.persistence.store.IKeyValueCallback;

/**
 * Utility methods for working with {@link IStore}s: key listing, clearing, prefix end keys and the Java serialization
 * of stored values.
 */
public final class StorageUtils {

	/** Private constructor. */
	private StorageUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the smallest key that is larger than all keys starting with the given prefix (in unsigned lexicographic
	 * order), i.e. the exclusive end key of a prefix scan. Returns {@code null} if there is no such key, i.e. if the
	 * prefix is empty or consists of 0xFF bytes only; a scan then has to run to the end of the store.
	 */
	public static byte @Nullable [] generatePrefixEndKey(byte[] prefix) {
		for (int i = prefix.length - 1; i >= 0; i--) {
			if (prefix[i] != (byte) 0xFF) {
				// Trailing 0xFF bytes are dropped, the last other byte is incremented; e.g. {1, 0xFF} gives {2}.
				byte[] endKey = new byte[i + 1];
				System.arraycopy(prefix, 0, endKey, 0, i + 1);
				endKey[i]++;
				return endKey;
			}
		}
		return null;
	}

	/** Returns all keys of the store. */
	public static List<byte[]> listKeys(IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(null, null, new KeyCollectingCallback(keys));
		return keys;
	}

	/** Returns the number of entries of the store. */
	public static int keyCount(IStore store) throws StorageException {
		AtomicInteger count = new AtomicInteger();
		store.scanKeys(null, null, (key, value) -> count.incrementAndGet());
		return count.get();
	}

	/** Returns all entries of the store, with the keys decoded as strings, in key order. */
	public static PairList<String, byte[]> listStringKeysAndValues(IStore store) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		store.scan(new byte[0], null, new KeyValueCollectingCallback(entries));
		PairList<String, byte[]> result = new PairList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			result.add(StringUtils.bytesToString(entries.getFirst(i)), entries.getSecond(i));
		}
		return result;
	}

	/** Removes all entries whose keys lie between the begin key (inclusive) and the end key (exclusive). */
	public static void deleteRange(IStore store, byte[] beginKey, byte[] endKey) throws StorageException {
		deleteRange(store, beginKey, endKey, key -> true);
	}

	/**
	 * Removes the entries whose keys lie between the begin key (inclusive) and the end key (exclusive) and are accepted
	 * by the given filter.
	 */
	public static void deleteRange(IStore store, byte[] beginKey, byte[] endKey, Predicate<byte[]> keyFilter)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(beginKey, endKey, new KeyCollectingCallback(keys));
		keys.removeIf(key -> !keyFilter.test(key));
		if (!keys.isEmpty()) {
			store.remove(keys);
		}
	}

	/**
	 * Replaces the content of the target store by the content of the source store: afterwards the target holds
	 * exactly the entries of the source.
	 */
	public static void copyStore(IStore source, IStore target) throws StorageException {
		clearStore(target);
		PairList<byte[], byte[]> entries = new PairList<>();
		source.scan(new byte[0], null, new KeyValueCollectingCallback(entries));
		if (!entries.isEmpty()) {
			target.put(entries);
		}
	}

	/** Returns all keys of the store decoded as strings. */
	public static List<String> listStringKeys(IStore store) throws StorageException {
		List<byte[]> keys = listKeys(store);
		List<String> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(StringUtils.bytesToString(key));
		}
		return result;
	}

	/** Returns all keys of the store that start with the given prefix. */
	public static List<byte[]> listKeysStartingWith(byte[] prefix, IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(prefix, new KeyCollectingCallback(keys));
		return keys;
	}

	/** Returns all keys of the store that start with the given string prefix. */
	public static List<byte[]> listKeysStartingWith(String prefix, IStore store) throws StorageException {
		return listKeysStartingWith(StringUtils.stringToBytes(prefix), store);
	}

	/** Removes all entries from the store. */
	public static void clearStore(IStore store) throws StorageException {
		store.removeByPrefix(ByteArrayUtils.EMPTY_ARRAY);
	}

	/** Serializes the given object with Java serialization. */
	public static byte[] serialize(@Nullable Object object) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new StorageException("Could not serialize object of " + (object == null ? null : object.getClass()),
					e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Deserializes an object written by {@link #serialize(Object)}. Returns {@code null} for {@code null} data, so a
	 * missing store value deserializes to {@code null}.
	 */
	@SuppressWarnings("unchecked")
	public static <T> @Nullable T deserialize(byte @Nullable [] data) throws StorageException {
		if (data == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Could not deserialize stored object", e);
		}
	}

	/** Deserializes each of the given values (see {@link #deserialize(byte[])}). */
	public static <T> List<T> deserializeValues(List<byte @Nullable []> values) throws StorageException {
		List<T> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(deserialize(value));
		}
		return result;
	}

	/** Deserializes a list of strings written by {@link #serialize(Object)} (as {@link ArrayList}). */
	public static @Nullable ArrayList<String> deserializeStringList(byte @Nullable [] data) throws StorageException {
		return deserialize(data);
	}

	/**
	 * Scans all entries whose (string) key starts with the given prefix but not with the excluded prefix. Entries
	 * below the excluded prefix are skipped by scanning the key ranges before and after it.
	 */
	public static void scanWithPrefixExcluding(String prefix, String excludedPrefix, IKeyValueCallback callback,
			IStore store) throws StorageException {
		byte[] prefixBytes = StringUtils.stringToBytes(prefix);
		byte[] excludedBytes = StringUtils.stringToBytes(excludedPrefix);
		if (!excludedPrefix.startsWith(prefix)) {
			store.scan(prefixBytes, callback);
			return;
		}
		store.scan(prefixBytes, excludedBytes, callback);
		byte[] afterExcluded = generatePrefixEndKey(excludedBytes);
		if (afterExcluded != null) {
			store.scan(afterExcluded, generatePrefixEndKey(prefixBytes), callback);
		}
	}

	/** Tag of a compactly serialized {@code null}. */
	private static final byte COMPACT_NULL = 0;

	/** Tag of a compactly serialized {@link Double}. */
	private static final byte COMPACT_DOUBLE = 1;

	/** Tag of a compactly serialized {@link Long}. */
	private static final byte COMPACT_LONG = 2;

	/** Tag of a compactly serialized {@link String}. */
	private static final byte COMPACT_STRING = 3;

	/** Tag of an object stored with Java serialization. */
	private static final byte COMPACT_SERIALIZED = 4;

	/**
	 * Serializes the given object compactly: {@code null}, doubles, longs and strings (the common metric values) are
	 * stored as a tag byte followed by their raw bytes, everything else with Java serialization.
	 */
	public static byte[] serializeCompactObject(@Nullable Object object) throws StorageException {
		if (object == null) {
			return new byte[] { COMPACT_NULL };
		}
		if (object instanceof Double value) {
			return ByteArrayUtils.concat(new byte[] { COMPACT_DOUBLE },
					ByteArrayUtils.longToByteArray(Double.doubleToLongBits(value)));
		}
		if (object instanceof Long value) {
			return ByteArrayUtils.concat(new byte[] { COMPACT_LONG }, ByteArrayUtils.longToByteArray(value));
		}
		if (object instanceof String value) {
			return ByteArrayUtils.concat(new byte[] { COMPACT_STRING }, StringUtils.stringToBytes(value));
		}
		return ByteArrayUtils.concat(new byte[] { COMPACT_SERIALIZED }, serialize(object));
	}

	/**
	 * Deserializes an object written by {@link #serializeCompactObject(Object)}. Returns {@code null} for
	 * {@code null} data, so a missing store value deserializes to {@code null}.
	 */
	public static @Nullable Object deserializeCompactObject(byte @Nullable [] data) throws StorageException {
		if (data == null || data.length == 0) {
			return null;
		}
		byte[] payload = Arrays.copyOfRange(data, 1, data.length);
		switch (data[0]) {
		case COMPACT_NULL:
			return null;
		case COMPACT_DOUBLE:
			return Double.longBitsToDouble(ByteArrayUtils.byteArrayToLong(payload));
		case COMPACT_LONG:
			return ByteArrayUtils.byteArrayToLong(payload);
		case COMPACT_STRING:
			return StringUtils.bytesToString(payload);
		case COMPACT_SERIALIZED:
			return deserialize(payload);
		default:
			throw new StorageException("Unknown tag of compactly serialized object: " + data[0]);
		}
	}

	/** Number of entries written to a store at once by {@link #importStore(IStore, DataInputStream)}. */
	private static final int IMPORT_BATCH_SIZE = 1000;

	/**
	 * Writes all entries of the given store to the given stream (each as length and bytes of key and value, followed
	 * by a key length of -1 after the last entry), so that {@link #importStore(IStore, DataInputStream)} can read them
	 * from a stream that continues after them. The stream is not closed.
	 *
	 * @return the number of entries written.
	 */
	public static int exportStore(IStore store, DataOutputStream out) throws StorageException, IOException {
		AtomicInteger count = new AtomicInteger();
		AtomicReference<IOException> writeException = new AtomicReference<>();
		store.scan(ByteArrayUtils.EMPTY_ARRAY, (key, value) -> {
			synchronized (out) {
				if (writeException.get() != null) {
					return;
				}
				try {
					out.writeInt(key.length);
					out.write(key);
					out.writeInt(value.length);
					out.write(value);
					count.incrementAndGet();
				} catch (IOException e) {
					writeException.set(e);
				}
			}
		});
		if (writeException.get() != null) {
			throw writeException.get();
		}
		out.writeInt(-1);
		return count.get();
	}

	/**
	 * Reads entries written by {@link #exportStore(IStore, DataOutputStream)} from the given stream and puts them into
	 * the given store (replacing entries with the same keys). The stream is read up to the end of the entries and not
	 * closed.
	 *
	 * @return the number of entries read.
	 */
	public static int importStore(IStore store, DataInputStream in) throws StorageException, IOException {
		int count = 0;
		PairList<byte[], byte[]> batch = new PairList<>();
		while (true) {
			int keyLength = in.readInt();
			if (keyLength < 0) {
				break;
			}
			byte[] key = new byte[keyLength];
			in.readFully(key);
			byte[] value = new byte[in.readInt()];
			in.readFully(value);
			batch.add(key, value);
			count++;
			if (batch.size() >= IMPORT_BATCH_SIZE) {
				store.put(batch);
				batch = new PairList<>();
			}
		}
		if (!batch.isEmpty()) {
			store.put(batch);
		}
		return count;
	}
}
