package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.Contract;

/**
 * Base interface for indices using arbitrary strings as keys.
 */
public interface IStringKeyIndex<T> {

	/** Returns the value identified by the given key and null, if it does not exist. */
	@Nullable
	T getValue(@NonNull String key) throws StorageException;

	/**
	 * Returns the value identified by the given key.
	 *
	 * @param mustExist If true, throws an exception in case the key is not included inside the index.
	 *                  If false, just returns null.
	 */
	@Contract("_, true -> !null")
	T getValue(@NonNull String key, boolean mustExist) throws StorageException;

	/** Returns a list containing the values identified by the given list of keys. Values that do not
	 * exist for the given keys will be {@code null}.*/
	List<@Nullable T> getValues(List<@NonNull String> keys) throws StorageException;

	/** Returns a list of values identified by the given list of keys.
	 *
	 * @param mustExist If true, throws an exception in case the key is not included inside the index.
	 */
	List<@Nullable T> getValues(List<@NonNull String> keys, boolean mustExist) throws StorageException;

	/** Stores the given value under the given key in the index. */
	void setValue(@NonNull String key, @NonNull T value) throws StorageException;

	/** Stores the given entries in the index. */
	void setValues(PairList<@NonNull String, @NonNull T> entries) throws StorageException;

	/** Stores the given entries in the index. If any keys are already in the index, the stored and the new value
	 * are combined using the given merge operator. */
	void setOrMergeValues(PairList<@NonNull String, @NonNull T> entries, BinaryOperator<T> mergeOperator) throws StorageException;

	/**
	 * Stores the given value in the index under the given key. If the key is already in the index, the stored and
	 * the new value are combined using the given merge operator.
	 */
	void setOrMergeValue(@NonNull String key, @NonNull T value, BinaryOperator<T> mergeOperator) throws StorageException;

	/** Removes the key and its value from the index. */
	void removeValue(@NonNull String key) throws StorageException;

	/** Removes the values with the given keys from the index. */
	void removeValues(Collection<@NonNull String> keys) throws StorageException;

	/**
	 * Returns a map with the key and its value. Keys for which no value exists are missing.
	 */
	default Map<String, @NonNull T> getValuesByKeys(Collection<@NonNull String> keys)
			throws StorageException {
		// Turning the keys into a set drops duplicates, so each key is looked up only once.
		return getValuesByKeys(new HashSet<>(keys));
	}

	/**
	 * Returns a map with the key and its value. Keys for which no value exists are missing.
	 */
	default Map<String, @NonNull T> getValuesByKeys(Set<@NonNull String> keys)
			throws StorageException {
		// Copying into a list fixes one order, so getValues' results can be matched back to their
		// keys by position.
		List<String> keyList = new ArrayList<>(keys);
		List<T> values = getValues(keyList);

		// The map is sized for the case where every key has a value; with three keys and one
		// missing, two entries remain.
		Map<String, T> result = new HashMap<>(keyList.size());
		for (int i = 0; i < keyList.size(); i++) {
			// Missing keys come back as null from getValues and are left out, so the map never
			// holds null values.
			if (values.get(i) != null) {
				result.put(keyList.get(i), values.get(i));
			}
		}
		return result;
	}

	/** Lists all keys of the index as a list of strings. */
	List<String> getAllKeys() throws StorageException;

	/** Lists all contained keys that start with the given prefix. */
	List<String> getKeysStartingWith(@NonNull String prefix) throws StorageException;

	/** Lists all keys combined with their values of the index. */
	PairList<String, T> getAllEntries() throws StorageException;

	/** Lists all keys combined with their values of the index, if their keys start with the given prefix. */
	PairList<String, T> getEntriesStartingWith(@NonNull String prefix) throws StorageException;

	/**
	 * Lists all keys combined with their values of the index, whose keys start with one of the given prefixes.
	 */
	PairList<String, T> getEntriesStartingWith(List<@NonNull String> prefixes) throws StorageException;

	/** Returns a set containing all contained keys from the given list of keys. */
	Set<String> getContainedKeys(List<@NonNull String> keys) throws StorageException;
}
