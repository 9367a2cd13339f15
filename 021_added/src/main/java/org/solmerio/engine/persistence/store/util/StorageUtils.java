package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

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
}
