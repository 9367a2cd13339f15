package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * A map with two keys: maps each first key to a map from second keys to values.
 *
 * @param <K1>
 *            the type of the first keys
 * @param <K2>
 *            the type of the second keys
 * @param <V>
 *            the value type
 */
public class TwoDimHashMap<K1, K2, V> {

	/** The map from first keys to the maps of second keys. */
	private final Map<K1, Map<K2, V>> outerMap = new HashMap<>();

	/** Creates an empty map. */
	public TwoDimHashMap() {
		// nothing to initialize beyond the field
	}

	/** Creates a map with copies of the given maps of second keys. */
	public TwoDimHashMap(Map<K1, ? extends Map<K2, V>> map) {
		for (Map.Entry<K1, ? extends Map<K2, V>> entry : map.entrySet()) {
			outerMap.put(entry.getKey(), new HashMap<>(entry.getValue()));
		}
	}

	/** Stores the value for the given pair of keys. Returns the value stored before, or null. */
	public V putValue(K1 firstKey, K2 secondKey, V value) {
		return outerMap.computeIfAbsent(firstKey, key -> new HashMap<>()).put(secondKey, value);
	}

	/** Returns the value for the given pair of keys, or null if there is none. */
	public V getValue(K1 firstKey, K2 secondKey) {
		Map<K2, V> innerMap = outerMap.get(firstKey);
		if (innerMap == null) {
			return null;
		}
		return innerMap.get(secondKey);
	}

	/** Returns the first keys (a view backed by this map). */
	public Set<K1> getFirstKeys() {
		return outerMap.keySet();
	}

	/** Returns the map from second keys to values for the given first key (backed by this map), or null. */
	public Map<K2, V> getSecondMap(K1 firstKey) {
		return outerMap.get(firstKey);
	}

	/** Returns whether a value is stored for the given pair of keys. */
	public boolean containsKey(K1 firstKey, K2 secondKey) {
		Map<K2, V> innerMap = outerMap.get(firstKey);
		return innerMap != null && innerMap.containsKey(secondKey);
	}

	/** Returns the second keys stored for the given first key (a view backed by this map; empty if there are none). */
	public Set<K2> getSecondKeys(K1 firstKey) {
		Map<K2, V> innerMap = outerMap.get(firstKey);
		if (innerMap == null) {
			return Collections.emptySet();
		}
		return innerMap.keySet();
	}

	/** Removes the value for the given pair of keys and returns it, or null if there was none. */
	public V remove(K1 firstKey, K2 secondKey) {
		Map<K2, V> innerMap = outerMap.get(firstKey);
		if (innerMap == null) {
			return null;
		}
		V value = innerMap.remove(secondKey);
		if (innerMap.isEmpty()) {
			outerMap.remove(firstKey);
		}
		return value;
	}

	/**
	 * Returns the values stored for the given first key (a view backed by this map; empty if there are none).
	 */
	public Collection<V> getValuesByFirstKey(K1 firstKey) {
		Map<K2, V> innerMap = outerMap.get(firstKey);
		if (innerMap == null) {
			return Collections.emptyList();
		}
		return innerMap.values();
	}

	/** Removes all values stored for the given first key and returns them as map by second key, or null. */
	public Map<K2, V> remove(K1 firstKey) {
		return outerMap.remove(firstKey);
	}

	/** Returns whether no value is stored. */
	public boolean isEmpty() {
		return outerMap.isEmpty();
	}

	/**
	 * Returns the value for the given pair of keys; if there is none, computes it with the given function from the
	 * two keys, stores and returns it.
	 */
	public V computeIfAbsent(K1 firstKey, K2 secondKey,
			BiFunction<? super K1, ? super K2, ? extends V> mappingFunction) {
		return outerMap.computeIfAbsent(firstKey, key -> new HashMap<>()).computeIfAbsent(secondKey,
				key -> mappingFunction.apply(firstKey, secondKey));
	}
}
