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

	/** The cache of each thread, storing its values in an empty copy of the given backend. */
	private final ThreadLocal<BasicCache<K, V, X>> caches;

	/**
	 * Constructor.
	 *
	 * @param backend
	 *            the backend whose empty copies store the values of each thread
	 */
	public ThreadLocalCache(String name, IParameterizedFactory<V, K, X> factory, ICacheBackend<K, V> backend) {
		this.name = name;
		this.caches = ThreadLocal.withInitial(() -> new BasicCache<>(name, factory, backend.createEmptyCopy()));
	}

	/** {@inheritDoc} */
	@Override
	public V obtain(K key) throws X {
		return caches.get().obtain(key);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "ThreadLocalCache " + name;
	}
}
