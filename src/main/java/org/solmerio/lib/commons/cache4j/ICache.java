package org.solmerio.lib.commons.cache4j;

/**
 * A cache that obtains values by key, creating (and storing) them on a miss.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 * @param <X>
 *            the exception thrown if a value cannot be created
 */
public interface ICache<K, V, X extends Exception> {

	/** Returns the value for the given key, creating it if it is not cached. */
	V obtain(K key) throws X;
}
