package org.solmerio.lib.commons.cache4j;

import org.solmerio.lib.commons.cache4j.backend.ICacheBackend;
import org.solmerio.lib.commons.factory.IParameterizedFactory;

/**
 * A cache that stores the values in a single backend and creates missing values with a factory. Not thread-safe.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 * @param <X>
 *            the exception thrown if a value cannot be created
 */
public class BasicCache<K, V, X extends Exception> implements ICache<K, V, X> {

	/** The name of the cache (for diagnostics). */
	private final String name;

	/** Creates the values on a miss. */
	private final IParameterizedFactory<V, K, X> factory;

	/** Stores the values. */
	private final ICacheBackend<K, V> backend;

	/** Constructor. */
	public BasicCache(String name, IParameterizedFactory<V, K, X> factory, ICacheBackend<K, V> backend) {
		this.name = name;
		this.factory = factory;
		this.backend = backend;
	}

	/** {@inheritDoc} */
	@Override
	public V obtain(K key) throws X {
		if (backend.containsKey(key)) {
			return backend.get(key);
		}
		V value = factory.create(key);
		backend.put(key, value);
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "BasicCache " + name;
	}
}
