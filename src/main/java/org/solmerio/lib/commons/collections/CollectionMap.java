package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.lang.reflect.Array;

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
public abstract class CollectionMap<K, V, C extends Collection<V>> implements Serializable, Iterable<Map.Entry<K, C>> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The underlying map. */
	private final Map<K, C> map = createUnderlyingMap();

	/** Creates a new, empty value collection. */
	protected abstract C createNewCollection();

	/**
	 * Creates the map from keys to collections; keeps the insertion order unless overridden (it is called during
	 * construction, so overrides must not use fields).
	 */
	protected Map<K, C> createUnderlyingMap() {
		return new LinkedHashMap<>();
	}

	/**
	 * Adds a value to the collection of the key, creating the collection if needed. Returns whether the collection
	 * changed.
	 */
	public boolean add(K key, V value) {
		return map.computeIfAbsent(key, k -> createNewCollection()).add(value);
	}

	/**
	 * Adds all given values to the collection of the key, creating the collection if needed. Returns whether the
	 * collection changed.
	 */
	public boolean addAll(K key, Collection<? extends V> values) {
		return map.computeIfAbsent(key, k -> createNewCollection()).addAll(values);
	}

	/** Returns whether the collection of the key contains the value. */
	public boolean contains(K key, V value) {
		C collection = map.get(key);
		return collection != null && collection.contains(value);
	}

	/** Returns an iterator over the entries (keys with their collections). */
	@Override
	public Iterator<Map.Entry<K, C>> iterator() {
		return map.entrySet().iterator();
	}

	/** Adds all keys and values of the given collection map to this map. */
	public void addAll(CollectionMap<K, ? extends V, ?> other) {
		for (Map.Entry<K, ? extends Collection<? extends V>> entry : other.map.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	/** Returns whether a collection is stored for the given key. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Removes the collection of the given key and returns it, or null if the key is not contained. */
	public C removeCollection(K key) {
		return map.remove(key);
	}

	/**
	 * Removes the value from the collection of the key; a collection that becomes empty stays with its key (callers
	 * remove it with {@link #removeCollection(Object)}). Returns whether the value was contained.
	 */
	public boolean remove(K key, V value) {
		C collection = map.get(key);
		return collection != null && collection.remove(value);
	}

	/** Returns the collection of the key (backed by this map), or null if the key is not contained. */
	public C getCollection(K key) {
		return map.get(key);
	}

	/** Returns whether the map holds no key. */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** Returns the number of keys. */
	public int size() {
		return map.size();
	}

	/** Returns the keys (an unmodifiable view backed by this map). */
	public UnmodifiableSet<K> getKeys() {
		return CollectionUtils.asUnmodifiable(map.keySet());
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

	/**
	 * Returns the collection of the key (backed by this map), or a new empty collection (not stored in this map) if
	 * the key is not contained.
	 */
	public C getCollectionOrEmpty(K key) {
		C collection = map.get(key);
		if (collection == null) {
			return createNewCollection();
		}
		return collection;
	}

	/** Returns the collection of the key (backed by this map), or the given default if the key is not contained. */
	public C getCollectionOrElse(K key, C defaultCollection) {
		C collection = map.get(key);
		if (collection == null) {
			return defaultCollection;
		}
		return collection;
	}

	/** Returns the number of values in all collections. */
	public int getValueCount() {
		int count = 0;
		for (C collection : map.values()) {
			count += collection.size();
		}
		return count;
	}

	/** Removes all keys and their collections. */
	public void clear() {
		map.clear();
	}

	/**
	 * Returns a new map from each key to the values of its collection as array of the given element type (e.g. for
	 * serialization).
	 */
	public Map<K, V[]> collectionsToArrays(Class<V> elementType) {
		Map<K, V[]> result = new LinkedHashMap<>();
		for (Map.Entry<K, C> entry : map.entrySet()) {
			@SuppressWarnings("unchecked")
			V[] array = (V[]) Array.newInstance(elementType, entry.getValue().size());
			result.put(entry.getKey(), entry.getValue().toArray(array));
		}
		return result;
	}
}
