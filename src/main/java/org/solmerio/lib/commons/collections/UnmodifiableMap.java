package org.solmerio.lib.commons.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Read-only view of a {@link Map}. Reading operations are delegated to the wrapped map (so changes to it are visible
 * through this view), mutating operations throw an {@link UnsupportedOperationException}. The key set, values and
 * entry set are read-only views as well. Equality and hash code are those of the wrapped map.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 */
public class UnmodifiableMap<K, V> implements Map<K, V> {

	/** The wrapped map. */
	private final Map<K, V> map;

	/** Constructor. */
	public UnmodifiableMap(Map<K, V> map) {
		if (map == null) {
			throw new IllegalArgumentException("Underlying map may not be null!");
		}
		this.map = map;
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public V getOrDefault(Object key, V defaultValue) {
		return map.getOrDefault(key, defaultValue);
	}

	@Override
	public void forEach(BiConsumer<? super K, ? super V> action) {
		map.forEach(action);
	}

	@Override
	public UnmodifiableSet<K> keySet() {
		return new UnmodifiableSet<>(map.keySet());
	}

	@Override
	public UnmodifiableCollection<V> values() {
		return new UnmodifiableCollection<>(map.values());
	}

	/** Returns a read-only view of the entries; the entries themselves do not support setting a value. */
	@Override
	public UnmodifiableSet<Entry<K, V>> entrySet() {
		Set<Entry<K, V>> entries = map.entrySet();
		return new UnmodifiableSet<>(new AbstractSet<>() {

			@Override
			public Iterator<Entry<K, V>> iterator() {
				Iterator<Entry<K, V>> iterator = entries.iterator();
				return new Iterator<>() {

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public Entry<K, V> next() {
						return new AbstractMap.SimpleImmutableEntry<>(iterator.next());
					}
				};
			}

			@Override
			public int size() {
				return entries.size();
			}
		});
	}

	/** Operation is not supported. */
	@Override
	public V put(K key, V value) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public V putIfAbsent(K key, V value) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean remove(Object key, Object value) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public V replace(K key, V value) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || map.equals(obj);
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
