package com.melnevo.commons.utils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Basic implementation of an object pool. It creates one relatively big
 * {@link java.util.WeakHashMap} holding all the different objects.
 * 
 * @param <T>
 *            The type of object to store
 */
public class ObjectPool<T> {

	/**
	 * Values are held as {@link WeakReference}s so that they do not keep the
	 * weak keys of the {@link WeakHashMap} alive.
	 */
	private final Map<T, WeakReference<T>> objectPool = Collections.synchronizedMap(new WeakHashMap<T, WeakReference<T>>(100000));

	/**
	 * Checks if there is an existing object in the pool and returns it.
	 * Otherwise, adds the given object to the objectPool and returns the added
	 * object.
	 * 
	 * @param object
	 *            The object to pool or query.
	 * @return Existing or added object.
	 */
	public T intern(T object) {
		// The lookup goes by equals(), so an equal but distinct instance finds the pooled one. The
		// synchronized map makes each call atomic, but not this get-then-put pair.
		WeakReference<T> cachedObject = objectPool.get(object);

		if (cachedObject != null) {
			T extracted = cachedObject.get();
			
			// The referent may already be collected while its entry has not yet been purged. In
			// that case the call falls through and re-registers the given object.
			if (extracted != null) {
				return extracted;
			}
		}

		// The key and the weak value are the same object. With no strong reference left outside,
		// the entry can be collected as a whole.
		objectPool.put(object, new WeakReference<T>(object));
		return object;
	}
}
