package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A map from keys to lists of values.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 */
public class ListMap<K, V> extends CollectionMap<K, V, List<V>> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an empty list map. */
	public ListMap() {
		// empty
	}

	/** Creates a list map with the keys and values of the given one, in its order. */
	public ListMap(CollectionMap<K, ? extends V, ?> other) {
		for (Map.Entry<K, ? extends Collection<? extends V>> entry : other.entrySet()) {
			for (V value : entry.getValue()) {
				add(entry.getKey(), value);
			}
		}
	}

	/**
	 * Creates a list map from keys and values given alternately ({@code key1, value1, key2, value2, ...}); a key may
	 * occur several times.
	 *
	 * @throws IllegalArgumentException
	 *             if an odd number of elements is given
	 */
	@SafeVarargs
	public static <T> ListMap<T, T> of(T... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Expected keys and values alternately, but got an odd number ("
					+ keysAndValues.length + ") of elements");
		}
		ListMap<T, T> result = new ListMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			result.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}

	/** Creates a list map that maps the key to the given values (in their iteration order). */
	public static <K, V> ListMap<K, V> of(K key, Collection<? extends V> values) {
		ListMap<K, V> result = new ListMap<>();
		result.addAll(key, values);
		return result;
	}

	/**
	 * Creates a list map of strings from the given pairs, using the string representations of their first element as
	 * key and of their second element as value. Null pairs and pairs whose first or second element is null are
	 * skipped.
	 */
	public static ListMap<String, String> fromNonEmptyPairs(Pair<?, ?>... pairs) {
		ListMap<String, String> result = new ListMap<>();
		for (Pair<?, ?> pair : pairs) {
			if (pair != null && pair.getFirst() != null && pair.getSecond() != null) {
				result.add(pair.getFirst().toString(), pair.getSecond().toString());
			}
		}
		return result;
	}

	/** Adds the value under the key unless the value is <code>null</code>. */
	public void addIfNotNull(K key, V value) {
		if (value != null) {
			add(key, value);
		}
	}

	@Override
	protected List<V> createNewCollection() {
		return new ArrayList<>();
	}
}
