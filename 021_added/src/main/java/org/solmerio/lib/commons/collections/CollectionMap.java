package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to collections of values. Keys are kept in insertion order; a key is only contained while it was
 * added with a value.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 * @param <C>
 *            the type of the value collections
 */
public abstract class CollectionMap<K, V, C extends Collection<V>> implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The underlying map. */
	private final Map<K, C> map = new LinkedHashMap<>();

	/** Creates a new, empty value collection. */
	protected abstract C createNewCollection();

	/**
	 * Adds a value to the collection of the key, creating the collection if needed. Returns whether the collection
	 * changed.
	 */
	public boolean add(K key, V value) {
		return map.computeIfAbsent(key, k -> createNewCollection()).add(value);
	}

	/** Returns the collection of the key (backed by this map), or null if the key is not contained. */
	public C getCollection(K key) {
		return map.get(key);
	}

	/** Returns the keys (a view backed by this map). */
	public Set<K> getKeys() {
		return map.keySet();
	}

	/** Returns a new list containing the values of all collections. */
	public List<V> getValues() {
		List<V> values = new ArrayList<>();
		for (C collection : map.values()) {
			values.addAll(collection);
		}
		return values;
	}

	/** Returns the entries from keys to their collections (a view backed by this map). */
	public Set<Map.Entry<K, C>> entrySet() {
		return map.entrySet();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		return obj != null && obj.getClass() == getClass() && map.equals(((CollectionMap<?, ?, ?>) obj).map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
