package org.solmerio.lib.commons.cache4j.backend;

/**
 * The storage of a cache, which decides which entries are kept.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 */
public interface ICacheBackend<K, V> {

	/** Returns whether a value is stored for the key. */
	boolean containsKey(K key);

	/** Returns the value stored for the key, or null. */
	V get(K key);

	/** Stores the value for the key. */
	void put(K key, V value);

	/** Returns a new, empty backend with the same strategy and size. */
	ICacheBackend<K, V> createEmptyCopy();
}
