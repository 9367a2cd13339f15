package org.solmerio.lib.commons.cache4j;

import org.solmerio.lib.commons.cache4j.backend.ICacheBackend;
import org.solmerio.lib.commons.factory.IParameterizedFactory;

/**
 * A cache of which each thread has its own instance, so cached values are never shared between threads (e.g. for
 * values that are not thread-safe).
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 * @param <X>
 *            the exception thrown if a value cannot be created
 */
public class ThreadLocalCache<K, V, X extends Exception> implements ICache<K, V, X> {

	/** The name of the cache (for diagnostics). */
	private final String name;

	/** Creates the values on a miss. */
	private final IParameterizedFactory<V, K, X> factory;

	/** The backend of each thread, created as empty copies of the given backend. */
	private final ThreadLocal<ICacheBackend<K, V>> backends;

	/**
	 * Constructor.
	 *
	 * @param backend
	 *            the backend whose empty copies store the values of each thread
	 */
	public ThreadLocalCache(String name, IParameterizedFactory<V, K, X> factory, ICacheBackend<K, V> backend) {
		this.name = name;
		this.factory = factory;
		this.backends = ThreadLocal.withInitial(backend::createEmptyCopy);
	}

	/** {@inheritDoc} */
	@Override
	public V obtain(K key) throws X {
		ICacheBackend<K, V> backend = backends.get();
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
		return "ThreadLocalCache " + name;
	}
}
