package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set holding at most a given number of elements. When adding an element exceeds the bound,
 * the element added longest ago is removed. Not thread-safe.
 *
 * @param <E>
 *            the element type
 */
public class BoundedSet<E> extends AbstractSet<E> {

	/** The elements in the order of their addition (values are unused). */
	private final Map<E, Boolean> elements;

	/** Creates a set holding at most maxSize elements. */
	public BoundedSet(int maxSize) {
		elements = new LinkedHashMap<>() {

			/** Version for serialization. */
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<E, Boolean> eldest) {
				return size() > maxSize;
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public boolean add(E element) {
		return elements.put(element, Boolean.TRUE) == null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object object) {
		return elements.containsKey(object);
	}

	/** {@inheritDoc} */
	@Override
	public boolean remove(Object object) {
		return elements.remove(object) != null;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return elements.keySet().iterator();
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return elements.size();
	}
}
