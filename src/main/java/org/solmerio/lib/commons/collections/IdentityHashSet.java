package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A hash set that compares its elements by identity ({@code ==}) instead of {@link Object#equals(Object)}.
 *
 * @param <E>
 *            the element type
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

	/** The underlying set backed by an {@link IdentityHashMap}. */
	private final Set<E> elements = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Creates an empty set. */
	public IdentityHashSet() {
		// empty
	}

	/** Creates a set containing the given elements. */
	public IdentityHashSet(Collection<? extends E> elements) {
		this.elements.addAll(elements);
	}

	@Override
	public boolean add(E element) {
		return elements.add(element);
	}

	@Override
	public boolean contains(Object object) {
		return elements.contains(object);
	}

	@Override
	public boolean remove(Object object) {
		return elements.remove(object);
	}

	@Override
	public void clear() {
		elements.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
